/*
 * A stand-in for the app's API server, which cannot be had here. It is written from the app's own
 * calls: token refresh (rotating, with device-key signatures once a key is bound), device-key
 * binding, the widget summary, notification receipts, booking actions from notification buttons
 * and plain file downloads. State lives in memory, seeded from stubs/api-seed.json. Every JSON
 * reply uses the app's envelope: {"data": {...}} or {"error": {"code", "message"}}.
 * The test host runs it in process; it also runs on its own: ApiServerKt <port> <seed> [files].
 */
package ir.calrinia.biz.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class ApiServer(seed: File, private val filesDir: File? = null) {
    /** The server's clock; tests set it to fix "now". */
    @Volatile
    var now: () -> Instant = Instant::now

    /** Receipts posted to /app/notifications/opened, in order, each the request body. */
    val receipts: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())

    private val refreshes = AtomicInteger()

    /** Number of POST /v2/auth/token/refresh requests received. */
    val refreshCount: Int get() = refreshes.get()

    private class Session(var accessToken: String, var refreshToken: String, var deviceKey: PublicKey? = null)
    private class Appointment(val json: JSONObject, val start: LocalTime, val end: LocalTime)
    private class Booking(val actionToken: String, var status: String)
    private class Workspace(val plan: String, val appointments: List<Appointment>, val bookings: List<Booking>)
    private class ApiError(val status: Int, val code: String, message: String) : Exception(message)

    /** Guards sessions, workspaces and bookings. */
    private val lock = Any()
    private val sessions = mutableListOf<Session>()
    private val workspaces = mutableMapOf<String, Workspace>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        val root = JSONObject(seed.readText(Charsets.UTF_8))
        val s = root.getJSONObject("session")
        sessions += Session(s.getString("accessToken"), s.getString("refreshToken"))
        val list = root.getJSONArray("workspaces")
        for (i in 0 until list.length()) {
            val w = list.getJSONObject(i)
            val appointments = objects(w.optJSONArray("appointments")).map {
                Appointment(it, LocalTime.parse(it.getString("start")), LocalTime.parse(it.getString("end")))
            }
            val bookings = objects(w.optJSONArray("bookings")).map {
                Booking(it.optString("actionToken"), it.optString("status", "pending"))
            }
            workspaces[w.getString("id")] = Workspace(w.optString("plan", "free"), appointments, bookings)
        }
    }

    /** Binds 127.0.0.1 (0 = a free port) and returns the base URL. */
    @Synchronized
    fun start(port: Int = 0): String {
        check(server == null) { "already started" }
        val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "api-server").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
        server = http
        executor = pool
        return "http://127.0.0.1:${http.address.port}"
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            try {
                route(ex)?.let { send(ex, 200, JSONObject().put("data", it)) }
            } catch (e: ApiError) {
                sendError(ex, e.status, e.code, e.message ?: "")
            } catch (e: Exception) {
                sendError(ex, 500, "INTERNAL", "خطای داخلی سرور: $e")
            }
        } catch (_: Exception) {
            // The reply could not be written (e.g. headers already sent); the exchange is closed below.
        } finally {
            ex.close()
        }
    }

    /** Returns the reply's data, or null when the reply was already written. */
    private fun route(ex: HttpExchange): JSONObject? {
        val path = ex.requestURI.path
        fun allow(method: String) {
            if (ex.requestMethod != method) throw ApiError(405, "METHOD_NOT_ALLOWED", "روش درخواست مجاز نیست")
        }
        return when {
            path == "/v2/auth/token/refresh" -> { allow("POST"); refresh(ex) }
            path == "/v2/auth/device" -> { allow("POST"); bindDevice(ex) }
            path == "/app/widget/summary" -> { allow("GET"); summary(ex) }
            path == "/app/notifications/opened" -> { allow("POST"); receipt(ex) }
            path == "/app/notification-actions" -> { allow("POST"); bookingAction(ex) }
            path.startsWith("/files/") -> { allow("GET"); serveFile(ex, path.removePrefix("/files/")); null }
            else -> throw ApiError(404, "NOT_FOUND", "پیدا نشد")
        }
    }

    private fun refresh(ex: HttpExchange): JSONObject {
        refreshes.incrementAndGet()
        val token = body(ex).text("refreshToken")
        synchronized(lock) {
            val session = sessions.firstOrNull { it.refreshToken == token }
                ?: throw ApiError(401, "INVALID_REFRESH_TOKEN", "نشست منقضی شده است؛ دوباره وارد شوید")
            session.deviceKey?.let { verifySignature(ex, it, session.refreshToken) }
            session.accessToken = "access-" + UUID.randomUUID()
            session.refreshToken = "refresh-" + UUID.randomUUID()
            return JSONObject().put("accessToken", session.accessToken).put("refreshToken", session.refreshToken)
        }
    }

    /** Checks the SHA256withECDSA signature over "<refreshToken>.<timestamp>". */
    private fun verifySignature(ex: HttpExchange, key: PublicKey, refreshToken: String) {
        val timestamp = ex.requestHeaders.getFirst("X-Device-Timestamp")
        val signature = ex.requestHeaders.getFirst("X-Device-Signature")
        if (timestamp.isNullOrEmpty() || signature.isNullOrEmpty()) {
            throw ApiError(401, "DEVICE_SIGNATURE_REQUIRED", "امضای دستگاه لازم است")
        }
        val valid = runCatching {
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(key)
            verifier.update("$refreshToken.$timestamp".toByteArray(Charsets.UTF_8))
            verifier.verify(Base64.getDecoder().decode(signature.trim()))
        }.getOrDefault(false)
        if (!valid) throw ApiError(401, "DEVICE_SIGNATURE_INVALID", "امضای دستگاه نامعتبر است")
    }

    private fun bindDevice(ex: HttpExchange): JSONObject {
        synchronized(lock) {
            val session = authorize(ex)
            val encoded = body(ex).text("publicKey") ?: ""
            session.deviceKey = runCatching {
                val spec = X509EncodedKeySpec(Base64.getDecoder().decode(encoded.trim()))
                KeyFactory.getInstance("EC").generatePublic(spec)
            }.getOrNull() ?: throw ApiError(400, "INVALID_KEY", "کلید دستگاه نامعتبر است")
            return JSONObject().put("bound", true)
        }
    }

    private fun summary(ex: HttpExchange): JSONObject {
        val workspaceId = query(ex)["workspaceId"]
        synchronized(lock) {
            authorize(ex)
            val ws = workspaces[workspaceId] ?: throw ApiError(404, "WORKSPACE_NOT_FOUND", "کسب‌وکار پیدا نشد")
            if (ws.plan != "pro") throw ApiError(403, "FEATURE_REQUIRES_PRO", "این قابلیت در پلن حرفه‌ای است")
            val at = now()
            val today = at.atZone(TEHRAN).toLocalDate()
            val upcoming = ws.appointments.sortedBy { it.start }
                .filter { ZonedDateTime.of(today, it.start, TEHRAN).toInstant().isAfter(at) }
                .map { appointmentJson(it, today) }
            return JSONObject()
                .put("jalaliDate", jalali(today))
                .put("todayCount", ws.appointments.size)
                .put("pendingCount", ws.bookings.count { it.status == "pending" })
                .put("next", upcoming.firstOrNull() ?: JSONObject.NULL)
                .put("upcoming", JSONArray().apply { upcoming.forEach { put(it) } })
        }
    }

    private fun appointmentJson(a: Appointment, day: LocalDate): JSONObject {
        fun instant(t: LocalTime) =
            ZonedDateTime.of(day, t, TEHRAN).toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        return JSONObject()
            .put("appointmentId", a.json.optString("appointmentId"))
            .put("startTime", instant(a.start))
            .put("endTime", instant(a.end))
            .put("serviceName", a.json.optString("serviceName"))
            .put("customerFirstName", a.json.optString("customerFirstName"))
            .put("staffName", a.json.optString("staffName"))
    }

    private fun receipt(ex: HttpExchange): JSONObject {
        val body = body(ex)
        if (body.text("deliveryId") == null) throw ApiError(400, "INVALID_REQUEST", "deliveryId لازم است")
        receipts += body
        return JSONObject().put("recorded", true)
    }

    private fun bookingAction(ex: HttpExchange): JSONObject {
        val body = body(ex)
        val status = when (body.text("action")) {
            "approve" -> "approved"
            "reject" -> "rejected"
            else -> throw ApiError(400, "INVALID_REQUEST", "عمل نامعتبر است")
        }
        val token = body.text("actionToken")
        synchronized(lock) {
            val booking = workspaces.values.flatMap { it.bookings }
                .firstOrNull { token != null && it.actionToken == token && it.status == "pending" }
                ?: throw ApiError(409, "ACTION_TOKEN_INVALID", "این نوبت قبلاً بررسی شده است")
            booking.status = status
            return JSONObject().put("status", status)
        }
    }

    private fun serveFile(ex: HttpExchange, name: String) {
        if (name.isEmpty() || name.contains("/") || name.contains("..")) {
            throw ApiError(400, "INVALID_REQUEST", "نام فایل نامعتبر است")
        }
        val file = filesDir?.resolve(name)?.takeIf { it.isFile } ?: throw ApiError(404, "NOT_FOUND", "فایل پیدا نشد")
        val length = file.length()
        ex.responseHeaders.set("Content-Type", if (name.endsWith(".zip")) "application/zip" else "application/octet-stream")
        ex.sendResponseHeaders(200, if (length == 0L) -1 else length)
        ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    /** The session of the request's bearer token; call while holding [lock]. */
    private fun authorize(ex: HttpExchange): Session {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        return sessions.firstOrNull { !token.isNullOrEmpty() && it.accessToken == token }
            ?: throw ApiError(401, "UNAUTHORIZED", "دوباره وارد شوید")
    }

    private fun body(ex: HttpExchange): JSONObject = try {
        JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
    } catch (e: JSONException) {
        throw ApiError(400, "INVALID_REQUEST", "بدنهٔ درخواست JSON معتبر نیست")
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun sendError(ex: HttpExchange, status: Int, code: String, message: String) =
        send(ex, status, JSONObject().put("error", JSONObject().put("code", code).put("message", message)))

    private fun send(ex: HttpExchange, status: Int, reply: JSONObject) {
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        val TEHRAN: ZoneId = ZoneId.of("Asia/Tehran")

        fun objects(array: JSONArray?): List<JSONObject> =
            if (array == null) emptyList() else (0 until array.length()).map { array.getJSONObject(it) }

        /** A string field, or null when it is missing, JSON null or empty. */
        fun JSONObject.text(name: String): String? =
            if (isNull(name)) null else optString(name).takeIf { it.isNotEmpty() }

        /** Gregorian to Jalali (solar hijri) by the standard day-count arithmetic, as "YYYY-MM-DD". */
        fun jalali(date: LocalDate): String {
            val gy = date.year
            val gm = date.monthValue
            val cumulative = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
            val gy2 = if (gm > 2) gy + 1 else gy
            var days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 +
                date.dayOfMonth + cumulative[gm - 1]
            var jy = -1595 + 33 * (days / 12053)
            days %= 12053
            jy += 4 * (days / 1461)
            days %= 1461
            if (days > 365) {
                jy += (days - 1) / 365
                days = (days - 1) % 365
            }
            val jm = if (days < 186) 1 + days / 31 else 7 + (days - 186) / 30
            val jd = 1 + if (days < 186) days % 31 else (days - 186) % 30
            return String.format(Locale.ROOT, "%04d-%02d-%02d", jy, jm, jd)
        }
    }
}

/** args: port (0 = a free one), seed file, optional files folder. Prints the base URL and runs until killed. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 0
    val seed = File(args.getOrNull(1) ?: "stubs/api-seed.json")
    val server = ApiServer(seed, args.getOrNull(2)?.let(::File))
    println(server.start(port))
    System.out.flush()
    Thread.currentThread().join()
}
