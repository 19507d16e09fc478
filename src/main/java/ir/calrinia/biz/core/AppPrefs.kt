/*
 * Keeps small non-secret settings in one private SharedPreferences file and builds the client
 * identity sent to the server. That identity is a per-install random UUID, the API base URL and
 * workspace, generic string and boolean keys, the installer package and the active bundle version.
 * platformHeaders and info combine these with fixed version and channel values, and AuthSession
 * reads apiBaseUrl and platformHeaders for every request.
 */
package ir.calrinia.biz.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import org.json.JSONObject
import java.util.UUID

/** ترجیحات ساده (غیر‌حساس): پایه API، workspace، GUID نصب. (توکن‌ها در SecureStore.) */
object AppPrefs {
    private const val FILE = "calrinia_app"
    /**
     * applicationContext avoids holding an activity, and every call resolves the same file, so
     * reads see values written through any other method here.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * A stored value is returned as is; otherwise a random UUID is saved with apply, which writes
     * asynchronously, and returned at once.
     */
    fun installationId(context: Context): String {
        val p = prefs(context)
        p.getString("installation_id", null)?.let { return it }
        val fresh = UUID.randomUUID().toString()
        p.edit().putString("installation_id", fresh).apply()
        return fresh
    }

    fun apiBaseUrl(context: Context): String? = prefs(context).getString("api_base_url", null)
    /**
     * trimEnd strips every trailing slash, e.g. "host/api//" is stored as "host/api", so callers
     * can append paths that begin with '/'.
     */
    fun setApiBaseUrl(context: Context, url: String) =
        prefs(context).edit().putString("api_base_url", url.trimEnd('/')).apply()

    fun workspaceId(context: Context): String? = prefs(context).getString("workspace_id", null)
    /**
     * Passing null stores null, which SharedPreferences treats as removing the key, so workspaceId
     * then returns null.
     */
    fun setWorkspaceId(context: Context, id: String?) =
        prefs(context).edit().putString("workspace_id", id).apply()

    fun getString(context: Context, key: String): String? = prefs(context).getString(key, null)
    fun putString(context: Context, key: String, value: String?) =
        prefs(context).edit().putString(key, value).apply()
    fun getBoolean(context: Context, key: String, default: Boolean = false): Boolean =
        prefs(context).getBoolean(key, default)
    fun putBoolean(context: Context, key: String, value: Boolean) =
        prefs(context).edit().putBoolean(key, value).apply()

    /** منبع نصب (بستهٔ نصب‌کننده)؛ در خطا null. */
    fun installer(context: Context): String? {
        // Android R and later use getInstallSourceInfo, older versions use the deprecated
        // getInstallerPackageName, and any exception, such as an unknown package, becomes null.
        return runCatching {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION") pm.getInstallerPackageName(context.packageName)
            }
        }.getOrNull()
    }

    /** نسخهٔ باندل فعال؛ در نبودش شناسهٔ باندل داخلی. */
    fun bundleVersion(context: Context): String =
        getString(context, "bundle_current") ?: "2026.12.11.1437-ec3024e"

    /** Header‌های مشترک: platform (X-Client-Platform/App-Version-Code/Channel/Bundle‌Version) + installation id. */
    fun platformHeaders(context: Context): Map<String, String> = mapOf(
        "X-Client-Platform" to "android",
        "X-App-Version-Code" to "2",
        "X-App-Version-Name" to "1.0.1",
        "X-App-Channel" to "direct",
        "X-Bundle-Version" to bundleVersion(context),
        "X-Installation-Id" to installationId(context),
    )

    fun info(context: Context): JSONObject = JSONObject().apply {
        put("versionCode", 2)
        put("versionName", "1.0.1")
        put("channel", "direct")
        // JSONObject.NULL keeps the installer key present with a JSON null when the source is
        // unknown, instead of omitting it.
        put("installer", installer(context) ?: JSONObject.NULL)
        put("installationId", installationId(context))
        // trim removes the stray space when the manufacturer or model is empty.
        put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        put("manufacturer", Build.MANUFACTURER)
        put("osVersion", Build.VERSION.RELEASE)
        put("sdkInt", Build.VERSION.SDK_INT)
        put("bundleVersion", bundleVersion(context))
        put("builtinBundleId", "2026.12.11.1437-ec3024e")
        put("debug", false)
    }
}
