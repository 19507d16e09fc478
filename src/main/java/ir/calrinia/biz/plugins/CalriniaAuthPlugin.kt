/*
 * Exposes session tokens, token refresh, the device public key and small stored items to the web
 * layer, delegating storage to AuthSession, SecureStore, DeviceKey and AppPrefs. Storage calls
 * queue on one background executor. Refresh gets its own thread, while configure and
 * setDeviceBound run on the caller's thread.
 */
package ir.calrinia.biz.plugins

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import ir.calrinia.biz.core.AppPrefs
import ir.calrinia.biz.core.AuthSession
import ir.calrinia.biz.core.DeviceKey
import ir.calrinia.biz.core.SecureStore
import java.util.concurrent.Executors

/**
 * Bridge to the native secure-token store + token refresh.
 */
@CapacitorPlugin(name = "CalriniaAuth")
class CalriniaAuthPlugin : Plugin() {

  /**
   * Single-threaded, so queued storage calls run in submission order and a read sees the writes
   * queued before it.
   */
  private val io = Executors.newSingleThreadExecutor()

  @PluginMethod
  fun configure(call: PluginCall) {
    call.getString("apiBaseUrl")?.let { AppPrefs.setApiBaseUrl(context, it) }
    // An absent key leaves the stored id alone, while a key sent as null passes null through.
    if (call.data.has("workspaceId")) {
      AppPrefs.setWorkspaceId(context, call.getString("workspaceId"))
    }
    call.resolve()
  }

  @PluginMethod
  fun getTokens(call: PluginCall) = io.execute {
    val r = JSObject()
    r.put("accessToken", AuthSession.accessToken(context))
    r.put("refreshToken", AuthSession.refreshToken(context))
    call.resolve(r)
  }

  @PluginMethod
  fun setTokens(call: PluginCall) = io.execute {
    AuthSession.setTokens(context, call.getString("accessToken"), call.getString("refreshToken"), call.getBoolean("newSession", false) == true)
    call.resolve()
  }

  @PluginMethod
  fun clearTokens(call: PluginCall) = io.execute {
    AuthSession.clear(context)
    call.resolve()
  }

  @PluginMethod
  fun refresh(call: PluginCall) {
    // A separate thread keeps a slow refresh from holding up the storage tasks queued on io.
    Thread {
      val r = AuthSession.refresh(context, call.getString("refreshToken"))
      if (r.ok) {
        val out = JSObject()
        out.put("accessToken", r.accessToken)
        out.put("refreshToken", r.refreshToken)
        call.resolve(out)
      } else {
        val data = JSObject()
        data.put("status", r.status)
        data.put("code", r.errorCode)
        // Without an errorCode the code falls back to the status, so status 401 rejects with
        // HTTP_401.
        call.reject("refresh failed", r.errorCode ?: "HTTP_${r.status}", null, data)
      }
    }.start()
  }

  @PluginMethod
  fun getDevicePublicKey(call: PluginCall) = io.execute {
    // Any exception rejects the call, and the bound flag is read only when the key lookup
    // succeeds.
    runCatching { DeviceKey.publicKeyBase64() }
      .onSuccess { b64 -> call.resolve(JSObject().put("publicKey", b64).put("bound", AuthSession.isDeviceBound(context))) }
      .onFailure { call.reject("device key unavailable", "DEVICE_KEY_UNAVAILABLE") }
  }

  @PluginMethod
  fun setDeviceBound(call: PluginCall) {
    AuthSession.setDeviceBound(context, call.getBoolean("bound", true) == true)
    call.resolve()
  }

  /** Generic small native key-value items, kept in the secure store. */
  @PluginMethod
  fun getItem(call: PluginCall) {
    // Keys are prefixed, so key theme is stored as item:theme, apart from other secure-store
    // entries.
    val key = call.getString("key") ?: return call.reject("key required")
    io.execute { call.resolve(JSObject().put("value", SecureStore.get(context, "item:$key"))) }
  }

  @PluginMethod
  fun setItem(call: PluginCall) {
    val key = call.getString("key") ?: return call.reject("key required")
    io.execute {
      SecureStore.set(context, "item:$key", call.getString("value"))
      call.resolve()
    }
  }
}
