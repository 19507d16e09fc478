/*
 * Reports whether the system biometric prompt can run and shows it for the web layer, accepting
 * weak biometrics or the device PIN, pattern or password. Both methods use the same authenticator
 * mask, so isAvailable describes what authenticate will accept.
 */
package ir.calrinia.biz.plugins

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/** System BiometricPrompt: fingerprint / face / device PIN fallback. */
@CapacitorPlugin(name = "CalriniaBiometric")
class CalriniaBiometricPlugin : Plugin() {

  private val authenticators = BIOMETRIC_WEAK or DEVICE_CREDENTIAL

  @PluginMethod
  fun isAvailable(call: PluginCall) {
    val can = BiometricManager.from(context).canAuthenticate(authenticators)
    call.resolve(
      JSObject().put("available", can == BiometricManager.BIOMETRIC_SUCCESS).put(
        "reason",
        when (can) {
          BiometricManager.BIOMETRIC_SUCCESS -> "ok"
          BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> "none_enrolled"
          // Missing hardware and temporarily unavailable hardware both map to no_hardware, and any
          // other code becomes unavailable.
          BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> "no_hardware"
          else -> "unavailable"
        },
      ),
    )
  }

  @PluginMethod
  fun authenticate(call: PluginCall) {
    val activity: AppCompatActivity = activity ?: return call.reject("no activity")
    // BiometricPrompt is created and shown on the UI thread, and its callbacks also run there
    // through the main executor.
    activity.runOnUiThread {
      val prompt = BiometricPrompt(
        activity,
        ContextCompat.getMainExecutor(context),
        object : BiometricPrompt.AuthenticationCallback() {
          override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            call.resolve(JSObject().put("success", true))
          }
          // Errors, including cancels, resolve with success false instead of rejecting. A single
          // failed attempt keeps the prompt open, so the call waits for either success or an
          // error.
          override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            call.resolve(JSObject().put("success", false).put("error", errString.toString()).put("code", errorCode))
          }
        },
      )
      // No negative button is set, because the builder does not allow one when device credential
      // is among the allowed authenticators.
      val info = BiometricPrompt.PromptInfo.Builder()
        .setTitle(call.getString("title") ?: "باز کردن گلوب")
        .setSubtitle(call.getString("subtitle") ?: "با اثر انگشت، چهره یا قفل گوشی")
        .setAllowedAuthenticators(authenticators)
        .build()
      prompt.authenticate(info)
    }
  }
}
