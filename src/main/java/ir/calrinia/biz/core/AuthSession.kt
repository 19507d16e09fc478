/*
 * Stores access and refresh tokens in SecureStore and refreshes them against the API under one
 * lock, so concurrent callers never send two refreshes at once. A preference flag records whether
 * refresh requests must carry a DeviceKey signature. authedRequest is the entry point for native
 * calls: it adds a bearer token to the platform headers and, on a 401, refreshes once and retries.
 * setTokens and clear take the same lock, so they never interleave with a refresh.
 */
package ir.calrinia.biz.core

import android.content.Context
import org.json.JSONObject

/**
 * چرخش توکن (single-flight با قفل).
 * اگر دستگاه bound باشد، refresh با امضای کلید دستگاه ارسال می‌شود؛
 * اگر سرور DEVICE_SIGNATURE_REQUIRED برگرداند، دستگاه bound ثبت می‌شود و با امضا
 * یک بار retry می‌کند.
 */
object AuthSession {
    private const val ACCESS = "access_token"
    private const val REFRESH = "refresh_token"
    private const val DEVICE_BOUND = "device_key_bound"
    /**
     * Shared monitor for setTokens, clear and refresh; authedRequest does not hold it, so only the
     * refresh step is serialized.
     */
    private val lock = Any()

    /**
     * ok depends only on accessToken; status and errorCode carry the HTTP outcome or a local case,
     * 401 with NO_REFRESH_TOKEN or 0 with NO_API_URL.
     */
    class Result(val accessToken: String?, val refreshToken: String?, val status: Int, val errorCode: String?) {
        val ok get() = accessToken != null
    }

    fun accessToken(context: Context): String? = SecureStore.get(context, ACCESS)
    fun refreshToken(context: Context): String? = SecureStore.get(context, REFRESH)

    /**
     * ذخیرهٔ زوجِ توکن. newSession=true یعنی نشستِ جدید → refresh حتی اگر null باشد
     * نوشته می‌شود و وضعیت bound دستگاه پاک می‌شود.
     */
    fun setTokens(context: Context, access: String?, refresh: String?, newSession: Boolean) {
        synchronized(lock) {
            SecureStore.set(context, ACCESS, access)
            // Without newSession, a null refresh keeps the stored one, so a response lacking a
            // refresh token leaves the old one usable.
            if (refresh != null || newSession) SecureStore.set(context, REFRESH, refresh)
            if (newSession) AppPrefs.putBoolean(context, DEVICE_BOUND, false)
        }
    }

    fun clear(context: Context) {
        synchronized(lock) {
            SecureStore.clear(context, ACCESS, REFRESH)
            AppPrefs.putBoolean(context, DEVICE_BOUND, false)
        }
    }

    fun isDeviceBound(context: Context): Boolean = AppPrefs.getBoolean(context, DEVICE_BOUND)

    fun setDeviceBound(context: Context, bound: Boolean) = AppPrefs.putBoolean(context, DEVICE_BOUND, bound)

    /**
     * رفرشِ تک‌پروازِ توکن. اگر [seenRefreshToken] با refresh ذخیره‌شده فرق کند، یعنی
     * کالرِ دیگری همین الان رفرش کرده؛ توکنِ موجود را برمی‌گردانیم تا کالر با آن retry کند.
     */
    fun refresh(context: Context, seenRefreshToken: String?): Result = synchronized(lock) {
        val refresh = refreshToken(context) ?: return Result(null, null, 401, "NO_REFRESH_TOKEN")
        // Example: the caller saw R1 but another thread already rotated it to R2, so the stored
        // access token is returned with no request; if none is stored, it refreshes with R2.
        if (seenRefreshToken != null && seenRefreshToken != refresh) {
            val latest = accessToken(context)
            if (latest != null) return Result(latest, refresh, 200, null)
        }
        val base = AppPrefs.apiBaseUrl(context) ?: return Result(null, null, 0, "NO_API_URL")
        fun attempt(withSig: Boolean): Http.Response {
            val headers = AppPrefs.platformHeaders(context).toMutableMap()
            // The signed text is the refresh token and the current millisecond time joined by a
            // dot; if DeviceKey.sign returns null, the request goes out unsigned.
            if (withSig) {
                val ts = System.currentTimeMillis().toString()
                val signature = DeviceKey.sign("$refresh.$ts")
                if (signature != null) { headers["X-Device-Timestamp"] = ts; headers["X-Device-Signature"] = signature }
            }
            return Http.request(
                "POST", "$base/v2/auth/token/refresh", headers,
                JSONObject().put("refreshToken", refresh)
            )
        }
        var response = attempt(isDeviceBound(context))
        // The retry happens only while the flag is false, so one call sends at most two requests
        // and an already bound device is not retried.
        if (response.status == 401 && response.errorCode == "DEVICE_SIGNATURE_REQUIRED" && !isDeviceBound(context)) {
            // سرور امضا می‌خواهد: دستگاه bound ثبت می‌شود و یک بار با امضا retry می‌کنیم.
            setDeviceBound(context, true)
            response = attempt(true)
        }
        // A successful response without a non-empty accessToken is reported as 401 so callers
        // treat it as a failed refresh; a failed response keeps its own status and errorCode.
        val newAccess = response.data?.optString("accessToken")?.takeIf { response.ok && it.isNotEmpty() }
            ?: return Result(null, null, if (response.ok) 401 else response.status, response.errorCode)
        // When the server does not rotate the refresh token, the one just sent is kept.
        val newRefresh = response.data?.optString("refreshToken")?.takeIf { it.isNotEmpty() } ?: refresh
        SecureStore.set(context, ACCESS, newAccess)
        SecureStore.set(context, REFRESH, newRefresh)
        return Result(newAccess, newRefresh, response.status, null)
    }

    /**
     * درخواست بومی احرازشده با [accessToken]؛ در 401 یک‌بار [refresh] صدا
     * می‌شود و با توکنِ تازه retry می‌شود.
     */
    fun authedRequest(
        context: Context,
        method: String,
        path: String,
        body: JSONObject? = null
    ): Http.Response {
        // Without a base URL, returns status 0 and no data without sending anything.
        val base = AppPrefs.apiBaseUrl(context) ?: return Http.Response(0, null)
        // Read before the first request so refresh can tell whether another caller rotated the
        // tokens in between.
        val seen = refreshToken(context)
        var response = callAuthed(context, method, base, path, body, accessToken(context))
        // Retries only once: a 401 on the retry is returned as is, and a failed refresh returns
        // the original 401.
        if (response.status == 401) {
            val r = refresh(context, seen)
            if (r.ok) response = callAuthed(context, method, base, path, body, r.accessToken)
        }
        return response
    }

    private fun callAuthed(
        context: Context, method: String, base: String, path: String, body: JSONObject?, token: String?,
    ): Http.Response {
        val headers = AppPrefs.platformHeaders(context).toMutableMap()
        // A null token sends the request without an Authorization header.
        if (token != null) headers["Authorization"] = "Bearer $token"
        return Http.request(method, "$base$path", headers, body)
    }
}
