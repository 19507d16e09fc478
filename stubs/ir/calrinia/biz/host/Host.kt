/*
 * The host driver, this app's start here: it stands in for the phone that runs the app. Robolectric
 * is the Android system; the host boots the app as Android does (CalriniaApplication, androidx.startup's
 * InitializationProvider, then MainActivity from the launcher intent) with what a phone supplies and
 * Robolectric lacks: the WebView provider's package and service-worker controller (HostShadows.kt),
 * the keystore (HostKeyStore), a contacts provider answering the phone table from rows it is given
 * (HostContacts), a browser, settings and contact-picker app, the biometric state. It starts the API
 * server stand-in (ApiServer) on a free loopback port and prints its base URL; nothing is configured
 * for the app (the web layer calls CalriniaAuth.configure). Then it takes commands, one a line (the
 * README lists them): a bridge message as the web layer posts it, or one of the phone's own events.
 * After each it prints the plugin replies and events, the activities started outside the app and the
 * notifications posted or removed. `Host` runs it on standard input; tests drive `AppHost` directly.
 */
package ir.calrinia.biz.host

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.util.SizeF
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.session.GlanceSessionManager
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import com.getcapacitor.MessageHandler
import com.google.firebase.messaging.RemoteMessage
import ir.calrinia.biz.MainActivity
import ir.calrinia.biz.R
import ir.calrinia.biz.core.Http
import ir.calrinia.biz.plugins.CalriniaAppPlugin
import ir.calrinia.biz.plugins.CalriniaPushPlugin
import ir.calrinia.biz.push.CalriniaMessagingService
import ir.calrinia.biz.updater.BundleManager
import ir.calrinia.biz.widget.NextAppointmentWidgetReceiver
import ir.calrinia.biz.widget.TodayWidgetReceiver
import ir.calrinia.biz.widget.WidgetRefreshWorker
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.system.exitProcess

/** The README's start: boots the app, prints the API's base URL, then runs standard input's commands. */
@RunWith(RobolectricTestRunner::class)
class Host {
    @Test
    fun session() {
        val host = AppHost.start()
        println("api ${host.apiUrl}")
        while (true) {
            val line = readLine() ?: break
            if (line.isNotBlank()) print(host.run(line))
        }
        host.stop()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(Host::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

class AppHost private constructor(val server: ApiServer, val apiUrl: String, val filesDir: File) {
    val app: Application = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    val notifications = app.getSystemService(NotificationManager::class.java)!!
    private var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()
    private val listeners = HashMap<String, String>()
    private val replies = HashMap<String, JSONObject>()
    private var lastScript: String? = null
    private var callbacks = 0
    private var shown = mapOf<String, String>()
    private var receipts = 0
    private val widgets = LinkedHashMap<String, Int>()
    /** What each placed widget shows at each of its sizes ("today 250x110"), as of the last `widgets`. */
    val widgetViews = LinkedHashMap<String, View>()
    private val out = StringBuilder()
    /** Every plugin event that reached a listener, as "Plugin.event {data}". */
    val events = mutableListOf<String>()

    companion object {
        private const val STARTUP = "ir.calrinia.biz.androidx-startup"

        /** Boots the phone and the app; the permissions given are granted as a user would. */
        fun start(vararg granted: String): AppHost {
            HostKeyStore.install()
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "131.0.6778.200"
            })
            val files = Files.createTempDirectory("calrinia-files").toFile()
            val server = ApiServer(File("stubs/api-seed.json"), files)
            val host = AppHost(server, server.start(), files)
            host.installPhoneApps()
            host.goOnline()
            shadowOf(host.notifications).setNotificationsEnabled(false)
            granted.forEach { host.permit(it, true) }
            host.biometric("ok")
            host.boot(null)
            return host
        }
    }

    fun stop() = server.stop()

    /** Runs one command line and returns what it printed. */
    fun run(line: String): String {
        out.setLength(0)
        val command = line.trim().substringBefore(' ')
        val arg = line.trim().substringAfter(' ', "").replace("\$API", apiUrl)
        try {
            when (command) {
                "fcm-token" -> messaging().onNewToken(arg)
                "fcm-message" -> messaging().onMessageReceived(RemoteMessage(bundle(JSONObject(arg))))
                "tap" -> tap(arg.substringBefore(' '), arg.substringAfter(' ', "").ifEmpty { null })
                "shortcut" -> deliver(ShortcutManagerCompat.getDynamicShortcuts(app).first { it.id == arg }.intent)
                "share" -> deliver(share(JSONObject(arg)))
                "contacts" -> HostContacts.rows = JSONArray(arg)
                "pick" -> pick(arg)
                "permission" -> permit(arg.substringAfter(' '), arg.startsWith("grant"))
                "biometric" -> biometric(arg)
                "crash" -> Thread { throw IllegalStateException(arg) }.apply { start(); join() }
                "wait" -> wait(Duration.ofMillis((arg.toDouble() * 1000).toLong()))
                "kill" -> kill()
                "restart" -> { kill(); boot(null) }
                "widgets" -> showWidgets()
                "widget-tap" -> tapWidget(arg.substringBefore(' '), arg.substringAfter(' '))
                "get" -> get(arg)
                "work" -> WorkManager.getInstance(app).getWorkInfosByTag(WidgetRefreshWorker::class.java.name).get()
                    .forEach { out.append("work ${it.state} attempts=${it.runAttemptCount}\n") }
                "worker" -> runWorker()
                "zip" -> zip(arg.substringBefore(' '), JSONObject(arg.substringAfter(' ')))
                "fetch" -> fetch(arg)
                else -> if (command.startsWith("{")) post(JSONObject(line.replace("\$API", apiUrl))) else out.append("unknown command\n")
            }
            settleAndRoute()
        } catch (e: Exception) {
            out.append("error ${e}\n")
            e.printStackTrace()
        }
        report()
        return out.toString()
    }

    /** Posts a bridge message as the web layer does and returns the reply (null for addListener). */
    fun post(message: JSONObject): JSONObject? {
        val id = "${++callbacks}"
        message.put("callbackId", id).put("type", "message")
        val plugin = message.optString("pluginId")
        if (message.optString("methodName") == "addListener") {
            listeners[id] = "$plugin.${message.optJSONObject("options")?.optString("eventName")}"
        }
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(message.toString())
        settle(if (id in listeners) null else id)
        return replies[id]
    }

    /** A plugin call as the web layer makes it; returns Capacitor's reply (success, data or error). */
    fun call(plugin: String, method: String, options: String = "{}"): JSONObject {
        val reply = post(JSONObject().put("pluginId", plugin).put("methodName", method).put("options", JSONObject(options)))
        settleAndRoute()
        report()
        return reply!!
    }

    /** The data of a call that must succeed. */
    fun data(plugin: String, method: String, options: String = "{}"): JSONObject {
        val reply = call(plugin, method, options)
        check(reply.optBoolean("success")) { "$plugin.$method failed: $reply" }
        return reply.optJSONObject("data") ?: JSONObject()
    }

    /** The web layer after sign-in: the API and workspace configured, the seeded session's tokens set. */
    fun signIn(workspaceId: String = "ws-pro") {
        data("CalriniaAuth", "configure", """{"apiBaseUrl":"$apiUrl","workspaceId":"$workspaceId"}""")
        data("CalriniaAuth", "setTokens", """{"accessToken":"access-seed-1","refreshToken":"refresh-seed-1","newSession":true}""")
    }

    // ---- the app's process and activity ----

    private fun boot(intent: Intent?) {
        // A new process: the app's static state as a fresh process has it.
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        ReflectionHelpers.setStaticField(GlanceAppWidgetManager::class.java, "dataStoreSingleton", null)
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField<Any>(GlanceAppWidgetManager::class.java, "appManagerDataStore\$delegate"), "INSTANCE", null)
        ReflectionHelpers.getField<MutableMap<*, *>>(ReflectionHelpers.getField<Any>(GlanceSessionManager, "scope"), "sessions").clear()
        ReflectionHelpers.setStaticField(BundleManager::class.java, "startedThisProcess", false)
        for (field in listOf("instance", "pendingContact")) ReflectionHelpers.setStaticField(CalriniaAppPlugin::class.java, field, null)
        for (field in listOf("instance", "pendingOpen")) ReflectionHelpers.setStaticField(CalriniaPushPlugin::class.java, field, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, STARTUP)
        Robolectric.setupContentProvider(HostContacts::class.java, ContactsContract.AUTHORITY)
        if (controller != null || intent != null) app.onCreate()
        controller = Robolectric.buildActivity(MainActivity::class.java, intent ?: launcher()).setup()
        listeners.clear()
        settle()
    }

    private fun kill() {
        controller?.pause()?.stop()?.destroy()
        controller = null
        widgets.clear()
    }

    private fun launcher() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(app, MainActivity::class.java.name)

    /** An intent for MainActivity reaches the running one (singleTask), or starts the app. */
    private fun deliver(intent: Intent) {
        val running = controller
        if (running == null) {
            boot(intent)
        } else {
            running.newIntent(intent)
        }
    }

    private fun messaging() = Robolectric.buildService(CalriniaMessagingService::class.java).create().get()

    private fun bundle(data: JSONObject) = Bundle().apply { data.keys().forEach { putString(it, data.getString(it)) } }

    // ---- what the phone supplies ----

    /** The phone is online on a validated Wi-Fi network. */
    private fun goOnline() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private fun installPhoneApps() {
        shadowOf(app).checkActivities(true)
        val pm = shadowOf(app.packageManager)
        fun app(pkg: String, cls: String, vararg actions: String, data: (IntentFilter) -> Unit = {}) {
            val component = ComponentName(pkg, cls)
            if (runCatching { app.packageManager.getPackageInfo(pkg, 0) }.isFailure) pm.installPackage(PackageInfo().apply { packageName = pkg })
            pm.addActivityIfNotPresent(component)
            for (action in actions) pm.addIntentFilterForActivity(component, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                data(this)
            })
        }
        app("com.android.chrome", "com.google.android.apps.chrome.Main", Intent.ACTION_VIEW) {
            it.addDataScheme("http"); it.addDataScheme("https")
        }
        app("com.android.settings", "com.android.settings.SubSettings",
            Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        app("com.android.settings", "com.android.settings.applications.InstalledAppDetails",
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
            it.addDataScheme("package")
        }
        app(app.packageManager.permissionControllerPackageName, "com.android.permissioncontroller.permission.ui.GrantPermissionsActivity",
            PackageManager.ACTION_REQUEST_PERMISSIONS)
        app("com.android.contacts", "com.android.contacts.activities.ContactSelectionActivity", Intent.ACTION_PICK) {
            it.addDataScheme("content"); it.addDataAuthority(ContactsContract.AUTHORITY, null)
        }
    }

    /** The user answers the permission dialog, or sets the permission in the system settings. */
    private fun permit(permission: String, grant: Boolean) {
        if (grant) shadowOf(app).grantPermissions(permission) else shadowOf(app).denyPermissions(permission)
        if (permission == Manifest.permission.POST_NOTIFICATIONS) shadowOf(notifications).setNotificationsEnabled(grant)
        // The open dialog is the request's entry on the activity's list of activities started for result.
        val screen = shadowOf(controller?.get() ?: return)
        val request = screen.lastRequestedPermission ?: return
        val dialog = screen.peekNextStartedActivityForResult()
        if (dialog?.intent?.action != PackageManager.ACTION_REQUEST_PERMISSIONS || permission !in request.requestedPermissions) return
        screen.nextStartedActivityForResult // the dialog closes
        val results = request.requestedPermissions.map {
            if (app.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED) 0 else -1
        }
        // Delivered as the system does, which also ends the activity's current permission request.
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results.toIntArray())
        ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, activity, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.java, request.requestCode), ClassParameter.from(Intent::class.java, answer))
    }

    /** The device's biometric state, or the user's answer to the prompt on screen. */
    private fun biometric(arg: String) {
        val manager = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        when (arg) {
            "success" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            "cancel" -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled by user")
            "ok" -> { manager.setCanAuthenticate(true); manager.setAuthenticatorType(0) }
            "no_hardware" -> { manager.setCanAuthenticate(false); manager.setAuthenticatorType(0) }
            "none_enrolled" -> manager.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
            "hw_unavailable" -> manager.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE)
            else -> manager.setAuthenticatorType(arg.toInt())
        }
    }

    private fun share(data: JSONObject) = Intent(Intent.ACTION_SEND).setType("text/x-vcard")
        .setClassName(app, MainActivity::class.java.name).apply {
            if (data.has("stream")) putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(data.getString("stream"))))
            else putExtra(Intent.EXTRA_TEXT, data.getString("text"))
        }

    /** The contact picker returns the phone row with that id, or is cancelled. */
    private fun pick(arg: String) {
        val started = shadowOf(activity).nextStartedActivityForResult ?: error("no picker is open")
        val result = if (arg == "cancel") null else Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, arg.toLong()))
        shadowOf(activity).receiveResult(started.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
    }

    // ---- the user's taps ----

    /** Taps a posted notification (by tag or id), or one of its action buttons by title. */
    private fun tap(key: String, action: String?) {
        val posted = notifications.activeNotifications.first { it.tag == key || it.id.toString() == key }
        val intent = if (action == null) posted.notification.contentIntent
        else posted.notification.actions.first { it.title.toString() == action }.actionIntent
        intent.send()
    }

    /** Settles, handing each activity the app started to MainActivity or to the phone's app that takes it. */
    private fun settleAndRoute() {
        while (true) {
            settle()
            routeStarted(shadowOf(app).nextStartedActivity ?: return)
        }
    }

    private fun routeStarted(intent: Intent) {
        // Handed on, it is no longer open on the activity's list (the permission dialog and the picker are answered later).
        val screen = controller?.get()?.let { shadowOf(it) }
        if (intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS && intent.action != Intent.ACTION_PICK &&
            screen?.peekNextStartedActivityForResult()?.intent === intent) screen.nextStartedActivityForResult
        if (intent.component?.className == MainActivity::class.java.name) deliver(intent)
        else out.append("started ${intent.action} ${intent.data ?: ""} ${intent.`package` ?: intent.component?.packageName ?: ""}\n")
    }

    /**
     * The system's job scheduler starts the app's scheduled refresh job now, as its period has come
     * (WorkManager's own clock is the real one, which `wait` does not move).
     */
    private fun runWorker() {
        val manager = WorkManagerImpl.getInstance(app)
        val job = manager.getWorkInfosByTag(WidgetRefreshWorker::class.java.name).get()
            .firstOrNull { it.state == WorkInfo.State.ENQUEUED } ?: return run { out.append("worker none scheduled\n") }
        val config = manager.configuration
        val params = WorkerParameters(job.id, Data.EMPTY, job.tags, WorkerParameters.RuntimeExtras(), job.runAttemptCount, job.generation,
            config.executor, manager.workTaskExecutor, config.workerFactory,
            { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
        val result = config.workerFactory.createWorkerWithDefaultFallback(app, WidgetRefreshWorker::class.java.name, params)!!.startWork()
        while (!result.isDone) settle()
        out.append("worker ${result.get().javaClass.simpleName}\n")
    }

    // ---- time ----

    private fun wait(duration: Duration) {
        val end = android.os.SystemClock.uptimeMillis() + duration.toMillis()
        while (true) {
            val next = looper.nextScheduledTaskTime.toMillis()
            if (next == 0L || next > end) break
            looper.runToNextTask()
            settle()
        }
        looper.idleFor(Duration.ofMillis(maxOf(0, end - android.os.SystemClock.uptimeMillis())))
        settle()
    }

    /** Runs the main thread until the app is quiet (and the reply to callbackId has come). */
    private fun settle(callbackId: String? = null) {
        var quiet = 0
        for (round in 0 until 4000) {
            while (!looper.isIdle) {
                looper.runOneTask()
                capture()
            }
            capture()
            val busy = (callbackId != null && callbackId !in replies && !waitingForUser()) ||
                Thread.getAllStackTraces().keys.any {
                    it.isAlive && it.name.startsWith("Thread-") || it.state == Thread.State.RUNNABLE &&
                        (it.name.startsWith("DefaultDispatcher") || it.name.startsWith("WM.task"))
                }
            if (!busy && ++quiet >= 3) return
            if (busy) quiet = 0
            Thread.sleep(5)
        }
        error("the app did not settle")
    }

    /** A permission dialog, a picker or the biometric prompt is up: the call waits for the user. */
    private fun waitingForUser(): Boolean {
        val screen = shadowOf(controller?.get() ?: return false)
        return screen.peekNextStartedActivityForResult() != null || ShadowBiometricPrompt.getCurrentPrompt() != null
    }

    private fun capture() {
        val webView = controller?.get()?.bridge?.webView ?: return
        val script = shadowOf(webView).lastEvaluatedJavascript
        if (script == null || script === lastScript) return
        lastScript = script
        if (!script.startsWith("window.Capacitor.fromNative(")) return
        val message = JSONObject(script.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
        val id = message.optString("callbackId")
        val event = listeners[id]
        if (event != null) {
            events += "$event ${message.optJSONObject("data")}"
            out.append("event ${events.last()}\n")
        } else {
            replies[id] = message
            val body = if (message.optBoolean("success")) message.optJSONObject("data") ?: "" else message.opt("error")
            out.append("reply ${message.optString("pluginId")}.${message.optString("methodName")} ")
                .append(if (message.optBoolean("success")) "ok " else "error ").append(body).append('\n')
        }
    }

    /** Prints the notifications posted, changed or removed since the last report. */
    private fun report() {
        synchronized(server.receipts) {
            server.receipts.drop(receipts).forEach { out.append("server received $it\n") }
            receipts = server.receipts.size
        }
        val now = notifications.activeNotifications.associate { "${it.tag}/${it.id}" to describe(it.tag, it.id, it.notification) }
        now.forEach { (key, text) -> if (shown[key] != text) out.append("notification $text\n") }
        shown.keys.filter { it !in now }.forEach { out.append("notification removed $it\n") }
        shown = now
    }

    private fun describe(tag: String?, id: Int, n: Notification): String {
        val extras = n.extras
        val progress = extras.getInt(Notification.EXTRA_PROGRESS_MAX).takeIf { it > 0 }
            ?.let { " progress=${extras.getInt(Notification.EXTRA_PROGRESS)}/$it" }.orEmpty()
        return "tag=$tag id=$id channel=${n.channelId} title=${extras.getCharSequence(Notification.EXTRA_TITLE)} " +
            "text=${extras.getCharSequence(Notification.EXTRA_TEXT)}$progress " +
            "actions=[${n.actions?.joinToString { it.title } ?: ""}]"
    }

    // ---- the web layer's own requests and the server ----

    /** A bundle zip of the given files, served by the API at $API/files/<name>; prints its sha256. */
    private fun zip(name: String, files: JSONObject) {
        val file = File(filesDir, name)
        ZipOutputStream(file.outputStream()).use { zip ->
            files.keys().forEach { zip.putNextEntry(ZipEntry(it).apply { time = 0 }); zip.write(files.getString(it).toByteArray()) }
        }
        val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        out.append("zip $apiUrl/files/$name sha256=$sha\n")
    }

    /** The web app's own call to the API: fetch METHOD PATH [JSON body] [bearer token]. */
    private fun fetch(arg: String) {
        val parts = arg.split(' ', limit = 4)
        val headers = if (parts.size > 3) mapOf("Authorization" to "Bearer ${parts[3]}") else emptyMap()
        val response = Http.request(parts[0], apiUrl + parts[1], headers, parts.getOrNull(2)?.let { JSONObject(it) })
        out.append("fetched ${response.status} ${response.body}\n")
    }

    // ---- the WebView and the widgets ----

    /** The WebView asks the app's own host for path; prints what the installed client serves. */
    private fun get(path: String) {
        val bridge = activity.bridge
        val url = Uri.parse(bridge.localUrl + path)
        val request = object : WebResourceRequest {
            override fun getUrl() = url
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val response = shadowOf(bridge.webView).webViewClient.shouldInterceptRequest(bridge.webView, request)
        val body = response?.data?.use { it.readBytes().toString(Charsets.UTF_8) }
        out.append("served $path ${response?.statusCode ?: "none"} ${body?.replace(Regex("(?s)<script.*?</script>"), "")?.replace(Regex("\\s+"), " ")?.trim() ?: ""}\n")
    }

    /** Places both widgets on the home screen (once, with the system's first update) and prints what each shows. */
    private fun showWidgets() {
        val manager = shadowOf(AppWidgetManager.getInstance(app))
        if (widgets.isEmpty()) {
            manager.setAlwaysRecreateViewsDuringUpdate(true)
            for ((name, receiver) in listOf("next" to NextAppointmentWidgetReceiver::class.java, "today" to TodayWidgetReceiver::class.java)) {
                val info = AppWidgetProviderInfo().apply {
                    provider = ComponentName(app, receiver)
                    initialLayout = R.layout.glance_default_loading_layout
                }
                widgets[name] = widgets.size + 1
                manager.addBoundWidget(widgets.size, info)
                // The system's APPWIDGET_UPDATE to this provider alone (Robolectric's sendBroadcast would
                // also hand it to the other provider, whose filter matches too).
                val provider = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.first { it.javaClass == receiver }
                provider.setPendingResult(ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult::class.java, "create",
                    ClassParameter.from(Int::class.java, 0), ClassParameter.from(String::class.java, null),
                    ClassParameter.from(Bundle::class.java, null), ClassParameter.from(Boolean::class.java, false)))
                provider.onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, receiver)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgets.size)))
            }
        }
        repeat(50) { looper.idleFor(Duration.ofMillis(100)); settle() }
        // Each size the widget listed, as the launcher would show it at that size.
        val placed = ReflectionHelpers.getField<Map<Int, Any>>(manager, "widgetInfos")
        for ((name, id) in widgets) {
            val views = ReflectionHelpers.getField<RemoteViews>(placed.getValue(id), "lastRemoteViews")
            for (sized in ReflectionHelpers.getField<List<RemoteViews>?>(views, "mSizedRemoteViews") ?: listOf(views)) {
                val size = ReflectionHelpers.getField<SizeF?>(sized, "mIdealSize")?.let { "${it.width.toInt()}x${it.height.toInt()}" }
                val view = sized.apply(app, FrameLayout(app))
                widgetViews["$name $size"] = view
                out.append("widget $name $size: ${texts(view).joinToString(" | ")}\n")
            }
        }
    }

    private fun texts(view: View?): List<String> = when {
        view == null || view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim('\u200f')?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun tapWidget(name: String, text: String) {
        val root = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgets.getValue(name))
        fun find(view: View): View? = when {
            view is TextView && view.text.toString().contains(text) || view.contentDescription?.contains(text) == true -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        var target = find(root) ?: error("no '$text' on the $name widget")
        while (!target.hasOnClickListeners()) target = target.parent as View
        target.performClick()
    }
}

/**
 * Stand-in for the phone's contacts provider: answers the phone table (Phone.CONTENT_URI and one
 * row of it) from the rows the host was given, each {id, contactId, name, number}, sorted by name.
 */
class HostContacts : ContentProvider() {
    companion object {
        var rows = JSONArray()
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val all = (0 until rows.length()).map { rows.getJSONObject(it) }.sortedBy { it.optString("name") }
        val picked = if (uri.pathSegments.size > 2) all.filter { it.optLong("id") == ContentUris.parseId(uri) } else all
        val columns = projection ?: arrayOf(Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER)
        return MatrixCursor(columns).apply {
            for (row in picked) addRow(columns.map { column ->
                when (column) {
                    Phone._ID -> row.optLong("id")
                    Phone.CONTACT_ID -> row.optLong("contactId", row.optLong("id"))
                    Phone.DISPLAY_NAME -> row.optString("name")
                    Phone.NUMBER -> row.optString("number")
                    else -> null
                }
            })
        }
    }

    override fun getType(uri: Uri) = if (uri.pathSegments.size > 2) Phone.CONTENT_ITEM_TYPE else Phone.CONTENT_TYPE
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
