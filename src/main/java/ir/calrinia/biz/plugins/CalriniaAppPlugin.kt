/*
 * Connects the web app to native Android features through a Capacitor plugin. Each @PluginMethod
 * reads its arguments from a PluginCall, performs one native action, and settles the call with
 * resolve or reject. A shared vCard intent passes through the static companion to the live
 * instance's contactShared event, and load() delivers any payload that arrived before the plugin
 * existed. Contact access is gated on the "contacts" permission alias: readContacts queries the
 * phone table on a background thread and builds one vCard per contact, while pickContact goes
 * through an activity-result callback. Text zoom, the crash log and app info hand their storage to
 * TextZoom, CrashLog and AppPrefs.
 */
package ir.calrinia.biz.plugins

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.ContactsContract
import android.provider.Settings
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import ir.calrinia.biz.core.AppPrefs
import ir.calrinia.biz.core.CrashLog
import ir.calrinia.biz.core.TextZoom
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * Native bridge exposing app info, settings shortcuts, text zoom, the
 * crash log and address-book access to the web app.
 */
@CapacitorPlugin(
    name = "CalriniaApp",
    permissions = [
        Permission(alias = "contacts", strings = [Manifest.permission.READ_CONTACTS]),
    ],
)
/**
 * The alias "contacts" declared in the annotation is the key that getPermissionState and
 * requestPermissionForAlias look up below, so renaming it in one place breaks both.
 */
class CalriniaAppPlugin : Plugin() {

    // ACTION_SEND intents carrying a vCard are handed here. A shared
    // intent can arrive before this plugin instance exists, so
    // instance + pendingContact close that gap: handleIntent emits
    // immediately while an instance is alive, or stashes the payload
    // until load() runs and flushes it.
    companion object {
        /**
         * Because this is a WeakReference, the static field does not keep a destroyed plugin
         * alive. A cleared reference reads as null, and payloads then go to pendingContact.
         */
        private var instance: WeakReference<CalriniaAppPlugin>? = null
        /**
         * Holds only the latest undelivered payload, so a second share that arrives before load()
         * overwrites the first.
         */
        private var pendingContact: JSObject? = null

        fun handleIntent(activity: Activity, intent: Intent?) {
            // Only ACTION_SEND with a MIME type containing "vcard" in any case, such as
            // "text/x-vcard", is handled. Anything else returns silently and leaves the intent
            // unchanged.
            if (intent == null || intent.action != Intent.ACTION_SEND) return
            val type = intent.type ?: return
            if (!type.contains("vcard", ignoreCase = true)) return
            // API 33 added the typed getParcelableExtra overload; older releases need the
            // deprecated untyped one.
            val uri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(Intent.EXTRA_STREAM)
            }
            // Stream content wins, and EXTRA_TEXT is used only when there is no stream Uri or the
            // resolver returns null. Any exception thrown while reading the stream makes the whole
            // result null, with no fallback to EXTRA_TEXT, so nothing is emitted.
            val vcard = runCatching {
                uri?.let { activity.contentResolver.openInputStream(it)?.bufferedReader()?.use { r -> r.readText() } }
                    ?: intent.getStringExtra(Intent.EXTRA_TEXT)
            }.getOrNull()
            if (vcard != null) {
                // Consume the intent so it isn't emitted again.
                intent.action = null
                // Strip PHOTO properties and cap the payload size.
                val slim = vcard.replace(
                    Regex("(?im)^(?:item\\d+\\.)?PHOTO[;:].*(?:\\r?\\n[ \\t].*)*\\r?\\n?"), ""
                ).take(1_048_576)
                // slim has each PHOTO property removed, including an optional itemN. group prefix
                // and its folded continuation lines that start with a space or tab. take then
                // keeps at most 1,048,576 characters, which is a count of characters, not bytes.
                val data = JSObject().put("vcard", slim)
                // A live instance emits immediately; otherwise the payload waits in pendingContact
                // until load() runs.
                val live = instance?.get()
                if (live != null) {
                    live.emit("contactShared", data)
                } else {
                    pendingContact = data
                }
            }
        }
    }

    /**
     * instance is set before the flush, so any later intent goes straight to emit. Clearing the
     * stash afterwards makes sure it is delivered only once.
     */
    override fun load() {
        instance = WeakReference(this)
        pendingContact?.let { emit("contactShared", it) }
        pendingContact = null
    }

    /**
     * With retainUntilConsume set to true, Capacitor keeps the event when no JS listener exists
     * yet and replays it to the first listener added, so a contactShared emitted during startup is
     * not lost.
     */
    fun emit(event: String, data: JSObject) {
        notifyListeners(event, data, true)
    }

    @PluginMethod
    fun getInfo(call: PluginCall) {
        // Passes through whatever AppPrefs.info assembles; the plugin adds no fields of its own.
        call.resolve(JSObject.fromJSONObject(AppPrefs.info(context)))
    }

    /**
     * Open a URL externally (outside the WebView), optionally restricted
     * to a given package. Resolves with { opened } depending on whether
     * an activity could handle it.
     */
    @PluginMethod
    fun openExternal(call: PluginCall) {
        // Uri.parse does no validation, so a malformed string still produces an intent. It only
        // shows up as opened:false if no activity matches it.
        val url = call.getString("url") ?: return call.reject("url required")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // When packageName is given, only that app may handle the URL. If it is missing or cannot
        // handle the URL, ActivityNotFoundException produces opened:false instead of a chooser.
        call.getString("packageName")?.let { intent.setPackage(it) }
        try {
            context.startActivity(intent)
            call.resolve(JSObject().put("opened", true))
        } catch (e: ActivityNotFoundException) {
            call.resolve(JSObject().put("opened", false))
        }
    }

    @PluginMethod
    fun isPackageInstalled(call: PluginCall) {
        val pkg = call.getString("packageName") ?: return call.reject("packageName required")
        // getPackageInfo throws for an unknown package, and runCatching turns any throw into
        // false.
        val installed = runCatching { context.packageManager.getPackageInfo(pkg, 0) }
            .map { true }.getOrElse { false }
        call.resolve(JSObject().put("installed", installed))
    }

    /**
     * Is the app exempted from battery optimization (Doze/App Standby)?
     * Also reports the lower-cased device manufacturer.
     */
    @PluginMethod
    fun getBatteryOptimization(call: PluginCall) {
        // If PowerManager is unavailable, pm is null and ignoring reports false.
        val pm = context.getSystemService(PowerManager::class.java)
        call.resolve(JSObject().apply {
            put("ignoring", pm?.isIgnoringBatteryOptimizations(context.packageName) == true)
            put("manufacturer", Build.MANUFACTURER.lowercase())
        })
    }

    /**
     * Open the most specific Settings screen we can, falling back to
     * the generic app-details page. `target`:
     *   battery  – battery-optimization screen
     *   battery_request – direct ignore-optimization request
     *             (REQUEST_IGNORE_BATTERY_OPTIMIZATIONS dialog)
     *   autostart – OEM auto-launch/background manager (best-effort)
     *   notifications – per-app notification settings
     *   app (default) – Android app-details page
     */
    @PluginMethod
    fun openSettings(call: PluginCall) {
        val pkg = context.packageName
        // A target string that no branch matches adds no candidates, so it behaves like "app" and
        // opens only the app-details page.
        val target = call.getString("target") ?: "app"
        val candidates = mutableListOf<Intent>()
        // For example, "battery_request" yields three candidates in this order: the request
        // dialog, the optimization list, then app-details.
        when (target) {
            "battery" -> candidates += Intent(
                Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
            )
            "battery_request" -> {
                candidates += Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$pkg"),
                )
                candidates += Intent(
                    Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                )
            }
            "autostart" -> candidates += listOf(
                Intent().setClassName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity",
                ),
                Intent().setClassName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
                ),
                Intent().setClassName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity",
                ),
                Intent().setClassName(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity",
                ),
            )
            "notifications" -> candidates += Intent(
                Settings.ACTION_APP_NOTIFICATION_SETTINGS
            ).putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
        }
        // Always end with the generic app-details page as a last resort.
        candidates += Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$pkg"),
        )
        // Candidates are tried in list order, and the first startActivity that does not throw
        // wins. The response reports that intent's action or, for the explicit OEM intents that
        // have no action, the target class name. Catching Exception instead of only
        // ActivityNotFoundException also skips screens that throw SecurityException.
        for (intent in candidates) {
            try {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                call.resolve(
                    JSObject()
                        .put("opened", true)
                        .put("action", intent.action ?: intent.component?.className)
                )
                return
            } catch (e: Exception) {
                // Try the next candidate (OEM screen missing or blocked).
            }
        }
        // This line is reached only if every candidate failed, including app-details.
        call.resolve(JSObject().put("opened", false))
    }

    /**
     * Gives getTextZoom and setTextZoom the same response shape: the effective percent, the system
     * percent and the stored choice.
     */
    private fun textZoomState(): JSObject = JSObject().apply {
        put("percent", TextZoom.percent(context))
        put("systemPercent", TextZoom.systemPercent(context))
        put("choice", TextZoom.choice(context))
    }

    @PluginMethod
    fun getTextZoom(call: PluginCall) = call.resolve(textZoomState())

    /**
     * Set the in-app text-zoom choice ("normal" | "large" | "system")
     * and apply it to the live WebView on the UI thread. Resolves with
     * the same shape as getTextZoom.
     */
    @PluginMethod
    fun setTextZoom(call: PluginCall) {
        val choice = call.getString("choice")
            ?: return call.reject("choice required")
        // Validation comes before storage, so a rejected value never reaches TextZoom.setChoice.
        if (choice !in setOf("normal", "large", "system")) return call.reject("bad choice")
        TextZoom.setChoice(context, choice)
        // The WebView must be touched on the UI thread. Resolving inside the runnable means the JS
        // promise settles only after the zoom has been applied.
        activity.runOnUiThread {
            TextZoom.apply(context, bridge.webView)
            call.resolve(textZoomState())
        }
    }

    /** Retrieve the persistent crash/diagnostics log. */
    @PluginMethod
    fun getCrashLog(call: PluginCall) {
        call.resolve(JSObject().put("log", CrashLog.read(context)))
    }

    /** Clear the persistent crash log. */
    @PluginMethod
    fun clearCrashLog(call: PluginCall) {
        // Resolves with no data once CrashLog.clear returns.
        CrashLog.clear(context)
        call.resolve()
    }

    // ─── address-book (share-contact) ----------------------------------
    // Read the phone-book into a vCard string for the web app.

    private fun contactsState(): String = when (getPermissionState("contacts")) {
        // Every other state, including prompt-with-rationale, maps to "prompt".
        PermissionState.GRANTED -> "granted"
        PermissionState.DENIED -> "denied"
        else -> "prompt"
    }

    @PluginMethod
    fun contactsPermission(call: PluginCall) {
        call.resolve(JSObject().put("permission", contactsState()))
    }

    @PluginMethod
    fun requestContactsPermission(call: PluginCall) {
        // An existing grant short-circuits without showing the system dialog. Otherwise Capacitor
        // calls contactsPermissionCallback by name after the dialog, so this string must match
        // that method's name.
        if (getPermissionState("contacts") == PermissionState.GRANTED) {
            call.resolve(JSObject().put("permission", "granted")); return
        }
        requestPermissionForAlias("contacts", call, "contactsPermissionCallback")
    }

    @PermissionCallback
    private fun contactsPermissionCallback(call: PluginCall) {
        // Reports the state after the dialog whatever the user chose; a denial resolves rather
        // than rejects.
        call.resolve(JSObject().put("permission", contactsState()))
    }

    @PluginMethod
    fun readContacts(call: PluginCall) {
        // This method never prompts. Without a grant the call is rejected with code NO_PERMISSION,
        // so callers must go through requestContactsPermission first.
        if (getPermissionState("contacts") != PermissionState.GRANTED) {
            return call.reject("permission", "NO_PERMISSION")
        }
        // The query and the string building run on a plain background thread, and the call is
        // resolved from that thread. The LinkedHashMap keeps first-seen order, which follows the
        // query's name sort.
        Thread {
            // Group phone rows by contact so each contact yields ONE vCard
            // carrying all of its numbers.
            val byId = LinkedHashMap<Long, Pair<String, LinkedHashSet<String>>>()
            try {
                val proj = arrayOf(
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                )
                @Suppress("DEPRECATION")
                context.contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    proj, null, null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC"
                )?.use { c ->
                    while (c.moveToNext()) {
                        // Columns are read by index, so these indices must match the order of
                        // proj.
                        val id = c.getLong(0)
                        val name = c.getString(1)?.trim().orEmpty()
                        val num = c.getString(2)?.trim().orEmpty()
                        // Rows with blank numbers are skipped, so a contact whose numbers are all
                        // blank never appears.
                        if (num.isEmpty()) continue
                        // The name comes from the contact's first row. The LinkedHashSet drops
                        // only exact duplicate strings, so one number written with and without
                        // spaces stays twice.
                        byId.getOrPut(id) { Pair(name, LinkedHashSet()) }.second.add(num)
                    }
                }
            } catch (e: Exception) {
                // return@Thread leaves the lambda after rejecting, so no partial vCard is built
                // from a failed query.
                return@Thread call.reject(e.message, "READ_FAILED")
            }
            try {
                val sb = StringBuilder()
                // For example, a contact named "A;B" with two numbers becomes BEGIN, VERSION:3.0,
                // "FN:A\;B", two TEL lines and END, each ending in CRLF.
                for ((name, nums) in byId.values) {
                    sb.append("BEGIN:VCARD\r\nVERSION:3.0\r\n")
                        .append("FN:").append(vcardEscape(name)).append("\r\n")
                    // Numbers are written as they are; only the FN value goes through vcardEscape.
                    for (n in nums) sb.append("TEL;TYPE=CELL:").append(n).append("\r\n")
                    sb.append("END:VCARD\r\n")
                }
                // count is the number of distinct contacts, not the number of phone numbers.
                call.resolve(JSObject().put("vcard", sb.toString()).put("count", byId.size))
            } catch (e: Exception) {
                call.reject(e.message, "READ_FAILED")
            }
        }.start()
    }

    /**
     * Prompt the user to pick ONE contact (ACTION_PICK on the phone
     * table). Resolves with { vcard } (a single BEGIN:VCARD…END:VCARD
     * block) or { vcard:null } if cancelled / unsupported.
     */
    @PluginMethod
    fun pickContact(call: PluginCall) {
        // Picking from the phone table returns a Uri to a single phone row, so the result carries
        // one number, not all of a contact's numbers.
        val intent = Intent(
            Intent.ACTION_PICK,
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        )
        try {
            // Capacitor saves the call and routes the result to pickContactResult by that name.
            startActivityForResult(call, intent, "pickContactResult")
        } catch (e: ActivityNotFoundException) {
            // When no picker exists, the call resolves with vcard:null, matching a cancel, rather
            // than rejecting.
            call.resolve(JSObject().put("vcard", JSONObject.NULL))
        }
    }

    @ActivityCallback
    private fun pickContactResult(call: PluginCall, result: ActivityResult) {
        val uri = result.data?.data
        // A cancel and a result without data both resolve with null.
        if (result.resultCode != Activity.RESULT_OK || uri == null) {
            call.resolve(JSObject().put("vcard", JSONObject.NULL)); return
        }
        val proj = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
        )
        // A query exception and an empty cursor both collapse to null. The name is escaped but the
        // number is not.
        val vcard = runCatching {
            @Suppress("DEPRECATION")
            context.contentResolver.query(uri, proj, null, null, null)?.use { c ->
                if (!c.moveToFirst()) return@use null
                val name = c.getString(0)?.trim().orEmpty()
                val num = c.getString(1)?.trim().orEmpty()
                "BEGIN:VCARD\r\nVERSION:3.0\r\n" +
                    "FN:" + vcardEscape(name) + "\r\n" +
                    "TEL;TYPE=CELL:" + num + "\r\n" +
                    "END:VCARD\r\n"
            }
        }.getOrNull()
        call.resolve(JSObject().put("vcard", vcard ?: JSONObject.NULL))
    }

    /**
     * Backslashes are escaped first so that the backslashes added for commas and semicolons are
     * not doubled again. For example, "a,b\c" becomes "a\,b\\c". Newlines become spaces.
     */
    private fun vcardEscape(v: String): String =
        v.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\n", " ")
}
