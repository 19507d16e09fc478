/*
 * Connects Firebase Cloud Messaging and the notification permission to the web layer. A weak
 * static reference to the loaded plugin lets static callers emit tokenChange and
 * notificationOpened events. An open intent handled before load is parked in pendingOpen and sent
 * from load. register caches the FCM token in AppPrefs under fcm_token, and unregister clears it.
 */
package ir.calrinia.biz.plugins

import android.Manifest
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import ir.calrinia.biz.core.AppPrefs
import ir.calrinia.biz.push.NotificationChannels
import ir.calrinia.biz.push.PushNotifications
import java.lang.ref.WeakReference
import org.json.JSONObject

@CapacitorPlugin(
  name = "CalriniaPush",
  permissions = [Permission(alias = "notifications", strings = [Manifest.permission.POST_NOTIFICATIONS])],
)
class CalriniaPushPlugin : Plugin() {

  override fun load() {
    NotificationChannels.ensure(context)
    // The reference is weak, so the static holder does not keep a destroyed plugin alive.
    instance = WeakReference(this)
    // Deliver a cold-start open-intent notification now that listeners can exist.
    pendingOpen?.let { notifyListeners("notificationOpened", it, true) }
    pendingOpen = null
  }

  fun emit(event: String, data: JSObject) {
    // The true flag retains the event when no listener is registered yet, so it can still be
    // delivered later.
    notifyListeners(event, data, true)
  }

  /**
   * Initialises Firebase when no app exists, and any exception counts as unavailable.
   */
  private fun firebaseReady(): Boolean = runCatching {
    if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
    FirebaseApp.getApps(context).isNotEmpty()
  }.getOrDefault(false)

  /**
   * On API 33 and above with notifications off, a DENIED state gives denied and a prompt state
   * gives default. Below 33, notifications being off always means denied.
   */
  private fun permissionString(): String {
    val managerEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
    if (!managerEnabled) {
      // A prior runtime denial still counts as "denied".
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") == PermissionState.DENIED) return "denied"
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) return "default"
      return "denied"
    }
    return "granted"
  }

  @PluginMethod
  fun getStatus(call: PluginCall) {
    call.resolve(
      JSObject()
        .put("permission", permissionString())
        .put("fcmAvailable", firebaseReady())
        .put("token", AppPrefs.getString(context, "fcm_token")),
    )
  }

  @PluginMethod
  fun requestPermission(call: PluginCall) {
    // Asks only on API 33 and above while the permission is not granted. Otherwise the current
    // state is returned with no dialog.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
      requestPermissionForAlias("notifications", call, "permissionCallback")
    } else {
      call.resolve(JSObject().put("permission", permissionString()))
    }
  }

  /**
   * Reached by name after the dialog closes, whatever the user chose.
   */
  @PermissionCallback
  private fun permissionCallback(call: PluginCall) {
    call.resolve(JSObject().put("permission", permissionString()))
  }

  @PluginMethod
  fun register(call: PluginCall) {
    if (!firebaseReady()) {
      // FCM not available in this build: resolve without a token instead of failing.
      call.resolve(JSObject().put("token", JSONObject.NULL).put("fcmAvailable", false))
      return
    }
    try {
      // The token arrives asynchronously, so the call resolves from the listeners. A failure still
      // reports fcmAvailable true, since Firebase initialised.
      FirebaseMessaging.getInstance().token
        .addOnSuccessListener { token ->
          AppPrefs.putString(context, "fcm_token", token)
          call.resolve(JSObject().put("token", token).put("fcmAvailable", true))
        }
        .addOnFailureListener { e ->
          call.resolve(JSObject().put("token", JSONObject.NULL).put("fcmAvailable", true).put("error", e.message))
        }
    } catch (e: Exception) {
      call.resolve(JSObject().put("token", JSONObject.NULL).put("fcmAvailable", false).put("error", e.message))
    }
  }

  @PluginMethod
  fun unregister(call: PluginCall) {
    if (firebaseReady()) {
      // Deletion errors are ignored, and the cached token is cleared regardless.
      runCatching { FirebaseMessaging.getInstance().deleteToken() }
    }
    AppPrefs.putString(context, "fcm_token", null)
    call.resolve()
  }

  @PluginMethod
  fun showLocal(call: PluginCall) {
    val data = call.getObject("data") ?: return call.reject("data required")
    val map = mutableMapOf<String, String>()
    // Every value is flattened with optString because show takes a String map.
    data.keys().forEach { k -> map[k] = data.optString(k) }
    PushNotifications.show(context, map)
    call.resolve()
  }

  @PluginMethod
  fun clearAll(call: PluginCall) {
    // Cancels all of this app's notifications, not only those posted by showLocal.
    NotificationManagerCompat.from(context).cancelAll()
    call.resolve()
  }

  companion object {
    private var instance: WeakReference<CalriniaPushPlugin>? = null
    private var pendingOpen: JSObject? = null

    /**
     * With no live plugin the token change is dropped, not parked the way opens are.
     */
    fun onTokenChanged(token: String) {
      instance?.get()?.emit("tokenChange", JSObject().put("token", token))
    }

    fun handleIntent(intent: Intent?) {
      if (intent == null || intent.action != PushNotifications.ACTION_OPEN) return
      val data = JSObject()
        .put("url", intent.getStringExtra(PushNotifications.EXTRA_URL))
        .put("deliveryId", intent.getStringExtra(PushNotifications.EXTRA_DELIVERY_ID))
        .put("type", intent.getStringExtra(PushNotifications.EXTRA_TYPE))
      // Consume the action so the same intent is not emitted again.
      intent.action = null
      // Only the latest open is parked, so a second one arriving before load replaces the first.
      val plugin = instance?.get()
      if (plugin != null) plugin.emit("notificationOpened", data)
      else pendingOpen = data
    }
  }
}
