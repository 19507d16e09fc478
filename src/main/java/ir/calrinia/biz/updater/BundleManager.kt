/*
 * Manages downloaded web bundles for the app's WebView and decides which folder Capacitor loads
 * from at startup. download() fetches a zip, checks its SHA-256, unpacks it into bundles/<id> and
 * records it as PENDING. onAppStart() promotes PENDING to CURRENT on trial, and markReady() must
 * follow to turn that trial into GOOD. A trial that is never confirmed, or a call to
 * rollbackNow(), records the bundle as failed and restores GOOD. All pointer state lives in
 * AppPrefs, while the active folder is also written to Capacitor's own preferences so the WebView
 * reads it.
 */
package ir.calrinia.biz.updater

import android.content.Context
import ir.calrinia.biz.core.AppPrefs
import org.json.JSONArray
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/**
 * Native side of the OTA updater: bundle folders under filesDir/bundles/<id>/ plus pointer
 * state kept in AppPrefs.
 */
object BundleManager {

    private const val NATIVE_VERSION = "bundle_native_version" // format marker for the stored state
    private const val CURRENT = "bundle_current"
    private const val CURRENT_PATH = "bundle_current_path"
    private const val GOOD = "bundle_good"
    private const val GOOD_PATH = "bundle_good_path"
    private const val PENDING = "bundle_pending"
    private const val PENDING_PATH = "bundle_pending_path"
    private const val TRIAL = "bundle_trial" // set while CURRENT has not yet been confirmed by markReady()
    private const val FAILED = "bundle_failed"
    private const val UNREPORTED = "bundle_failed_unreported" // failures not yet cleared by clearUnreported()
    /** Time allowed for markReady() after a trial start. */
    const val READY_TIMEOUT_MS = 15_000L

    private const val CAP_PREFS = "CapWebViewSettings"
    private const val CAP_SERVER_PATH = "serverBasePath" // Capacitor load path, absolute filesystem dir
    /**
     * Makes onAppStart() do its routing once per process; later calls only report the trial flag.
     * It is in memory only, so a new process routes again.
     */
    @Volatile private var startedThisProcess = false

    private fun bundlesDir(context: Context): File = File(context.filesDir, "bundles")
    private fun prefString(context: Context, key: String): String? = AppPrefs.getString(context, key)
    private fun putPref(context: Context, key: String, value: String?) =
        AppPrefs.putString(context, key, value)
    // Points Capacitor's server base path at a bundle folder; "" means the built-in assets.
    // commit() (not apply()) so the value is written synchronously.
    private fun setCapacitorPath(context: Context, path: String?) =
        context.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE).edit()
            .putString(CAP_SERVER_PATH, path ?: "")
            .commit()

    fun failedIds(context: Context): Set<String> = jsonSet(prefString(context, FAILED))

    /** Failures recorded since the last clearUnreported(). */
    fun unreportedFailures(context: Context): Set<String> =
        jsonSet(prefString(context, UNREPORTED))

    fun clearUnreported(context: Context) = putPref(context, UNREPORTED, null)

    /**
     * A null, malformed or non-string array gives an empty set, so bad stored JSON reads as "no
     * failures" and never throws.
     */
    private fun jsonSet(raw: String?): Set<String> = try {
        val arr = JSONArray(raw ?: "[]")
        (0 until arr.length()).map { arr.getString(it) }.toSet()
    } catch (t: Throwable) {
        emptySet()
    }

    /**
     * Adds the id to both lists as a set, so recording the same id twice leaves one entry. The
     * FAILED list is never cleared here, so download() keeps refusing that id.
     */
    private fun markFailed(context: Context, id: String) {
        putPref(context, FAILED, JSONArray(failedIds(context) + id).toString())
        putPref(context, UNREPORTED, JSONArray(unreportedFailures(context) + id).toString())
    }

    fun current(context: Context): String? = prefString(context, CURRENT)
    fun pending(context: Context): String? = prefString(context, PENDING)
    fun isTrial(context: Context): Boolean = AppPrefs.getBoolean(context, TRIAL)

    /**
     * Boot-time bundle routing, done once per process. A trial still set at startup means the
     * previous trial never reached markReady(): its bundle is marked failed and GOOD is
     * restored. A PENDING bundle with an index.html then becomes CURRENT on trial. If the
     * current folder is missing, GOOD is restored. Returns true when this run is a trial.
     */
    fun onAppStart(context: Context): Boolean {
        if (startedThisProcess) return isTrial(context)
        startedThisProcess = true
        // State written under another format marker is dropped.
        val versionCode = "2"
        // Any stored marker other than "2", including none on first install, wipes all pointers
        // and the bundles folder and boots the built-in assets.
        if (prefString(context, NATIVE_VERSION) != versionCode) {
            resetToBuiltin(context)
            putPref(context, NATIVE_VERSION, versionCode)
            return false
        }
        // This step runs before PENDING is checked, so the old trial is rolled back and a newer
        // pending bundle can still start its own trial in the same boot.
        if (isTrial(context)) {
            current(context)?.let { markFailed(context, it) }
            restoreGood(context)
        }
        val pendingId = pending(context)
        val pendingPath = prefString(context, PENDING_PATH)
        // A pending entry whose folder lacks index.html is left in place and not promoted.
        if (pendingId != null && pendingPath != null && File(pendingPath, "index.html").isFile) {
            putPref(context, CURRENT, pendingId)
            putPref(context, CURRENT_PATH, pendingPath)
            putPref(context, PENDING, null)
            putPref(context, PENDING_PATH, null)
            AppPrefs.putBoolean(context, TRIAL, true)
        }
        // This covers a CURRENT whose folder vanished or was never set. With no CURRENT id,
        // nothing is restored and the built-in assets load.
        val cur = prefString(context, CURRENT_PATH)
        if (cur == null || !File(cur, "index.html").isFile) {
            if (current(context) != null) restoreGood(context)
        }
        // A null CURRENT_PATH becomes "", so the built-in assets load.
        setCapacitorPath(context, prefString(context, CURRENT_PATH))
        return isTrial(context)
    }

    /** Ends the trial: CURRENT becomes GOOD and unused bundle folders are deleted. */
    fun markReady(context: Context) {
        // Whatever CURRENT is becomes GOOD, even when no trial was running. A null CURRENT clears
        // GOOD too.
        AppPrefs.putBoolean(context, TRIAL, false)
        putPref(context, GOOD, current(context))
        putPref(context, GOOD_PATH, prefString(context, CURRENT_PATH))
        cleanup(context)
    }

    /** Marks CURRENT failed, restores GOOD and returns the path to load now. */
    fun rollbackNow(context: Context): String? {
        // The failed id is recorded before the pointers change, because restoreGood() overwrites
        // CURRENT.
        current(context)?.let { markFailed(context, it) }
        restoreGood(context)
        return prefString(context, CURRENT_PATH)
    }

    /**
     * If GOOD is null, CURRENT and CURRENT_PATH become null as well, so the app falls back to the
     * built-in assets.
     */
    private fun restoreGood(context: Context) {
        putPref(context, CURRENT, prefString(context, GOOD))
        putPref(context, CURRENT_PATH, prefString(context, GOOD_PATH))
        AppPrefs.putBoolean(context, TRIAL, false)
        // A null GOOD path falls back to the built-in assets ("").
        setCapacitorPath(context, prefString(context, GOOD_PATH))
    }

    /** Built-in assets, no OTA: drops every CURRENT/GOOD/PENDING trace and the on-disk
     *  bundles/ folder. */
    private fun resetToBuiltin(context: Context) {
        // This clears every pointer but not FAILED or UNREPORTED, so bundles that failed stay
        // refused after a reset.
        listOf(CURRENT, CURRENT_PATH, GOOD, GOOD_PATH, PENDING, PENDING_PATH)
            .forEach { putPref(context, it, null) }
        AppPrefs.putBoolean(context, TRIAL, false)
        setCapacitorPath(context, null)
        bundlesDir(context).deleteRecursively()
    }

    fun reset(context: Context) = resetToBuiltin(context)

    private fun cleanup(context: Context) {
        // Paths are compared in canonical form, so differing spellings of the same folder still
        // match.
        val keep = listOfNotNull(
            prefString(context, CURRENT_PATH),
            prefString(context, GOOD_PATH),
            prefString(context, PENDING_PATH),
        ).map { File(it).canonicalPath }.toSet()
        // Anything under bundles/ that is not a kept folder is deleted, including leftover
        // "<id>.tmp" folders. A null listing, such as a missing directory, does nothing.
        bundlesDir(context).listFiles()?.forEach { folder ->
            if (folder.canonicalPath !in keep) folder.deleteRecursively()
        }
    }

    /**
     * Download the bundle zip, verify its sha256, extract it and set it as PENDING.
     */
    fun download(
        context: Context,
        bundleId: String,
        url: String,
        sha256: String,
        // Called with (bytesDone, totalBytes); totalBytes is the Content-Length (-1 if the server
        // didn't send one), and the final call passes the downloaded size when it is unknown.
        // Throws DownloadException on failure.
        onProgress: ((done: Long, total: Long) -> Unit)? = null
    ) {
        // The id becomes a folder name under bundles/, so only letters, digits, '.', '_' and '-'
        // are accepted, 1 to 80 characters.
        if (!bundleId.matches(Regex("^[A-Za-z0-9._-]{1,80}$"))) {
            throw DownloadException("INVALID_ID", "bad bundle id")
        }
        // A bundle that once failed a trial or was rolled back is refused, whatever its hash.
        if (bundleId in failedIds(context)) {
            throw DownloadException("FAILED_BEFORE", "bundle failed before")
        }
        val root = bundlesDir(context).also { it.mkdirs() }
        // The zip is kept in cacheDir, with one file per id, and deleted on every path once it has
        // been used.
        val zip = File(context.cacheDir, "bundle-$bundleId.zip")
        val digest = MessageDigest.getInstance("SHA-256")
        val conn = URL(url).openConnection() as HttpURLConnection
        val totalBytes: Long
        try {
            try {
                conn.connectTimeout = 15_000
                conn.readTimeout = 60_000
                // Reading responseCode is what opens the connection, so the timeouts set just
                // above apply to it.
                if (conn.responseCode !in 200..299) {
                    throw DownloadException("HTTP_${conn.responseCode}", "download failed")
                }
                totalBytes = conn.contentLengthLong // -1 when the server didn't send Content-Length
                var written = 0L
                conn.inputStream.use { input ->
                    FileOutputStream(zip).use { out ->
                        val buffer = ByteArray(64 * 1024)
                        var lastReported = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            digest.update(buffer, 0, read)
                            out.write(buffer, 0, read)
                            written += read
                            // Progress is throttled to steps of at least 128 KiB. With full 64 KiB
                            // reads, calls come at 131072 and 262144 bytes, then every 131072.
                            if (onProgress != null && written - lastReported >= 128 * 1024) {
                                onProgress.invoke(written, totalBytes)
                                lastReported = written
                            }
                        }
                    }
                }
                // One definite 100% update so the UI never settles short of full.
                onProgress?.invoke(written, if (totalBytes > 0) totalBytes else written)
            } catch (e: IOException) {
                // Only IOExceptions are wrapped as "NETWORK". A DownloadException thrown for an
                // HTTP status passes through unchanged, and disconnect() still runs.
                zip.delete()
                throw DownloadException("NETWORK", e.message ?: "network error")
            }
        } finally {
            conn.disconnect()
        }

        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
        // string. The comparison below ignores case and trims the expected value.
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        if (!hash.equals(sha256.trim(), ignoreCase = true)) {
            zip.delete()
            throw DownloadException("CHECKSUM_MISMATCH", "sha256 $hash != $sha256")
        }

        val finalDir = File(root, bundleId)
        // The zip unpacks into a separate "<id>.tmp" folder, so a half-extracted or invalid bundle
        // never takes the final name.
        val tmp = File(root, "$bundleId.tmp")
        tmp.deleteRecursively()
        try {
            unzip(zip, tmp)
        } finally {
            zip.delete()
        }
        // A bundle without a top-level index.html would fail the startup checks, so it is rejected
        // here.
        if (!File(tmp, "index.html").isFile) {
            tmp.deleteRecursively()
            throw DownloadException("INVALID_BUNDLE", "no index.html in bundle")
        }
        // Any earlier folder with the same id is replaced. The rename happens within one
        // directory.
        finalDir.deleteRecursively()
        if (!tmp.renameTo(finalDir)) throw DownloadException("IO", "cannot move bundle")

        // PENDING is only recorded after the folder is fully in place. Another download overwrites
        // the pointer, and the older folder is later removed by cleanup().
        putPref(context, PENDING, bundleId)
        putPref(context, PENDING_PATH, finalDir.absolutePath)
    }

    /** Zip-slip guard: every entry must resolve inside `into`. */
    private fun unzip(zip: File, into: File) {
        // The trailing separator stops sibling folders from matching. For example, "x.tmpevil/a"
        // starts with ".../x.tmp" but not with ".../x.tmp/".
        val root = into.canonicalPath + File.separator
        ZipInputStream(zip.inputStream().buffered()).use { zis ->
            while (true) {
                val entry = zis.nextEntry ?: break
                val out = File(into, entry.name)
                // A rejected entry aborts extraction. Files already written stay in the tmp folder
                // until download()'s next attempt or cleanup() removes them.
                if (!out.canonicalPath.startsWith(root)) throw DownloadException("INVALID_BUNDLE", "bad entry ${entry.name}")
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    FileOutputStream(out).use { zis.copyTo(it) }
                }
            }
        }
    }

    /** Promotes PENDING to CURRENT on trial right away and returns its path. */
    fun activatePendingNow(context: Context): String? {
        // Nothing changes unless both the pending id and its path are present.
        val id = pending(context) ?: return null
        val path = prefString(context, PENDING_PATH) ?: return null
        putPref(context, CURRENT, id)
        putPref(context, CURRENT_PATH, path)
        putPref(context, PENDING, null)
        putPref(context, PENDING_PATH, null)
        // The trial starts without a restart, so markReady() or rollbackNow() is expected to
        // follow. Otherwise the next onAppStart() marks the bundle failed.
        AppPrefs.putBoolean(context, TRIAL, true)
        setCapacitorPath(context, path)
        return path
    }

    /**
     * code is a short machine-readable reason such as "CHECKSUM_MISMATCH" or "HTTP_404", while
     * message holds the detail.
     */
    class DownloadException(val code: String, message: String) : Exception(message)
}
