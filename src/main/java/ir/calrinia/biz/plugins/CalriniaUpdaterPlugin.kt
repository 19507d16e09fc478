/*
 * Bridges a bundle updater to the web layer through Capacitor: getState reports what BundleManager
 * holds, download fetches a bundle on a background thread and emits progress events, and apply
 * switches the page to a staged bundle. Switching to a staged bundle, or loading while a bundle is
 * still on trial, arms a 15-second watchdog on the main looper. appReady cancels that watchdog and
 * marks the bundle ready. If the watchdog fires first, the trial bundle is rolled back to the
 * previous bundle, or to the builtin assets when there is none.
 */
package ir.calrinia.biz.plugins

import android.os.Handler
import android.os.Looper

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import ir.calrinia.biz.updater.BundleManager

/** Bridge for the bundle updater: download / stage / activate / app-ready. */
@CapacitorPlugin(name = "CalriniaUpdater")
class CalriniaUpdaterPlugin : Plugin() {

    // Rolls a trial bundle back unless the page reports ready in time.
    private val watchdogMain = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance is kept so that removeCallbacks can cancel exactly the task that
     * was posted.
     */
    private val watchdogTask = Runnable { rollbackIfNotReady() }

    override fun load() {
        // A bundle still on trial must call appReady before the watchdog fires.
        if (BundleManager.isTrial(context)) armWatchdog()
    }

    private fun armWatchdog() {
        // Clearing any earlier post first means re-arming restarts one READY_TIMEOUT_MS countdown
        // instead of queuing two rollbacks.
        watchdogMain.removeCallbacks(watchdogTask)
        watchdogMain.postDelayed(watchdogTask, BundleManager.READY_TIMEOUT_MS)
    }

    private fun rollbackIfNotReady() {
        // Only a bundle still on trial is rolled back; with nothing to go
        // back to, the builtin assets are served.
        if (!BundleManager.isTrial(context)) return
        // A non-null result is the base path of the bundle to serve instead.
        val back = BundleManager.rollbackNow(context)
        if (back != null) bridge.setServerBasePath(back)
        else bridge.setServerAssetPath("public")
    }

    @PluginMethod
    fun getState(call: PluginCall) = call.resolve(JSObject().apply {
        // With no downloaded bundle current, the builtin id is reported, so current equals builtin
        // and isBuiltin is true.
        put("current", BundleManager.current(context) ?: "2026.12.11.1437-ec3024e")
        put("builtin", "2026.12.11.1437-ec3024e")
        put("isBuiltin", BundleManager.current(context) == null)
        put("pending", BundleManager.pending(context))
        put("trial", BundleManager.isTrial(context))
        put("failed", JSArray(BundleManager.failedIds(context).toList()))
        put("unreportedFailures", JSArray(BundleManager.unreportedFailures(context).toList()))
    })

    @PluginMethod
    fun appReady(call: PluginCall) {
        watchdogMain.removeCallbacks(watchdogTask)
        // Outside a trial, appReady only cancels the watchdog and resolves.
        if (BundleManager.isTrial(context)) BundleManager.markReady(context)
        call.resolve()
    }

    @PluginMethod
    fun download(call: PluginCall) {
        // Each missing argument rejects and returns before any thread starts.
        val id = call.getString("bundleId") ?: return call.reject("bundleId required")
        val url = call.getString("url") ?: return call.reject("url required")
        val sha = call.getString("sha256") ?: return call.reject("sha256 required")
        Thread {
            try {
                // The progress callback runs on the download thread and emits one downloadProgress
                // event per call, with the done and total counts.
                BundleManager.download(context, id, url, sha) { done, total ->
                    notifyListeners("downloadProgress", JSObject()
                        .put("bundleId", id).put("received", done).put("total", total))
                }
                call.resolve(JSObject().put("bundleId", id))
            } catch (e: BundleManager.DownloadException) {
                // DownloadException supplies its own error code, and any other exception is
                // rejected as DOWNLOAD_FAILED.
                call.reject(e.message, e.code)
            } catch (e: Exception) {
                call.reject(e.message, "DOWNLOAD_FAILED")
            }
        }.start()
    }

    @PluginMethod
    fun apply(call: PluginCall) {
        // Without now set to true, and with now defaulting to false when absent, the call resolves
        // and nothing is activated.
        if (call.getBoolean("now", false) != true) return call.resolve()
        // Resolve before navigating: switching the base path reloads the page.
        val base = BundleManager.activatePendingNow(context)
        if (base == null) return call.reject("nothing staged", "NO_PENDING")
        call.resolve()
        // The watchdog is armed before navigating, so the new bundle has 15 seconds after load to
        // call appReady before rollbackIfNotReady runs.
        armWatchdog()
        bridge.setServerBasePath(base)
    }

    @PluginMethod
    fun clearReportedFailures(call: PluginCall) {
        BundleManager.clearUnreported(context)
        call.resolve()
    }

    @PluginMethod
    fun reset(call: PluginCall) {
        BundleManager.reset(context)
        call.resolve()
        // Serve the builtin assets again in the running instance.
        bridge.setServerAssetPath("public")
    }
}
