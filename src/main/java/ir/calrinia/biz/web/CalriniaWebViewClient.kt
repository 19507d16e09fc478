package ir.calrinia.biz.web

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebViewClient
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Capacitor web view client that rewrites same-host GET requests to bundled
 * files.
 *
 * For a same-host GET, the request path is rewritten natively to a concrete
 * bundled file: the path itself if it names an existing file, its
 * `index.html` for a directory path, or a route file resolved via
 * [AppRouteResolver]. Requests that are cross-host, not GET, or not rewritten
 * fall through to Capacitor's own handling unchanged.
 */
class CalriniaWebViewClient(private val bridge: Bridge) : BridgeWebViewClient(bridge) {

    // Rebuilt lazily whenever the server base path changes.
    @Volatile
    private var resolver: AppRouteResolver? = null

    @Volatile
    private var resolverBase: String? = null

    // File-existence memo keyed by "<base path>|<path>", so repeated requests
    // don't probe the asset manager or file system again.
    private val exists = ConcurrentHashMap<String, Boolean>()

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        val url = request.url
        val local = Uri.parse(bridge.localUrl)
        val sameHost = url.host == local.host && url.scheme == local.scheme

        // Cross-host or non-GET requests go to Capacitor untouched.
        if (!sameHost || request.method != "GET") {
            return super.shouldInterceptRequest(view, request)
        }

        // Only a rewrite to a different concrete bundled file is served here;
        // every other same-host request is handled by the default local server.
        val path = url.path ?: "/"
        val rewritten = rewrite(path)
        if (rewritten != null && rewritten != path) {
            val newUri = url.buildUpon().path(rewritten).build()
            return bridge.localServer.shouldInterceptRequest(
                RewrittenRequest(request, newUri),
            )
        }
        return super.shouldInterceptRequest(view, request)
    }

    /** The bundle-asset path to serve for [path], or null to leave it alone. */
    fun rewrite(path: String): String? {
        val lastSegment = path.trimEnd('/').substringAfterLast('/')
        val hasExt = lastSegment.contains('.')
        if (path == "/" || (!hasExt && path.isEmpty())) return null // shell root / protocol base
        val probe = if (hasExt) path else path.trimEnd('/') + "/index.html"
        // An existing bundled file is served directly.
        if (fileExists(probe)) return probe
        // Otherwise use the route resolver, but only if its result actually exists.
        val resolved = resolver()?.resolve(probe) ?: return null
        return resolved.takeIf { fileExists(it) }
    }

    /** The bundled directory prefix Capacitor resolved for this platform. */
    private fun basePath(): String = bridge.serverBasePath ?: "public"

    private fun fileExists(path: String): Boolean {
        val base = basePath()
        val key = "$base|$path"
        exists[key]?.let { return it }
        // An absolute base path is on the file system; otherwise it is in the APK assets.
        val present = if (base.startsWith("/")) {
            File(base + path).isFile
        } else {
            try {
                bridge.context.assets.open(base + path).close()
                true
            } catch (_: Throwable) {
                false
            }
        }
        return exists.putIfAbsent(key, present) ?: present
    }

    private fun resolver(): AppRouteResolver? {
        val base = basePath()
        if (resolverBase != base) {
            val json = try {
                if (base.startsWith("/")) {
                    File("$base/$DYNAMIC_ROUTES_ASSET").readText()
                } else {
                    bridge.context.assets.open("$base/$DYNAMIC_ROUTES_ASSET")
                        .bufferedReader().use { it.readText() }
                }
            } catch (_: Throwable) {
                null
            }
            resolver = json?.let { AppRouteResolver(it) }
            resolverBase = base
        }
        return resolver
    }

    private companion object {
        const val DYNAMIC_ROUTES_ASSET = "dynamic-routes.json"
    }

    /**
     * Wraps the original request but reports the rewritten URL; everything
     * else delegates to the original request.
     */
    private class RewrittenRequest(
        private val original: WebResourceRequest,
        private val newUrl: Uri,
    ) : WebResourceRequest {
        override fun getUrl(): Uri = newUrl
        override fun isForMainFrame(): Boolean = original.isForMainFrame
        override fun isRedirect(): Boolean = original.isRedirect
        override fun hasGesture(): Boolean = original.hasGesture()
        override fun getMethod(): String = original.method
        override fun getRequestHeaders(): Map<String, String> = original.requestHeaders
    }
}
