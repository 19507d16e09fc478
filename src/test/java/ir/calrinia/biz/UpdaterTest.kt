/*
 * Exercises the CalriniaUpdater plugin end to end. The host zips files on the in-process server,
 * the plugin downloads them into filesDir/bundles, and apply, appReady, restarts and timed waits
 * move a bundle between pending, current, trial and failed, or back to the built-in one. Pages are
 * checked with the host's get command, which prints the path, status and body. The last test calls
 * AppRouteResolver directly to check how bracketed templates map a path to a bundle file.
 */
package ir.calrinia.biz

import ir.calrinia.biz.core.AppPrefs
import ir.calrinia.biz.web.AppRouteResolver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class UpdaterTest : HostTest() {
    /**
     * A template for the bundle's index.html entry. For example, page.format("b1") gives
     * <p>vb1</p> and page.format(1) gives <p>v1</p>.
     */
    private val page = """"index.html":"<p>v%s</p>""""

    /** Makes the bundle zip on the server, downloads it and returns the reply. */
    private fun download(id: String, files: String = "{${page.format(id)}}", sha: String? = null): JSONObject {
        // The zip command's output ends with sha256=<hex>; that hash is sent unless sha overrides
        // it.
        val sha256 = host.run("zip $id.zip $files").substringAfter("sha256=").trim()
        return host.call("CalriniaUpdater", "download", """{"bundleId":"$id","url":"${host.apiUrl}/files/$id.zip","sha256":"${sha ?: sha256}"}""")
    }

    private fun updater(method: String, options: String = "{}") = host.data("CalriniaUpdater", method, options)
    private fun code(reply: JSONObject) = reply.getJSONObject("error").getString("code")
    private fun served(path: String = "/") = host.run("get $path").trim()

    @Test
    fun downloadStagesTheBundle() {
        listen("CalriniaUpdater", "downloadProgress")
        assertEquals("{\"bundleId\":\"b1\"}", download("b1").getJSONObject("data").toString())
        // There is exactly one progress event, and the backreference \1 requires total to equal
        // received.
        assertTrue(host.events.single().matches(Regex("CalriniaUpdater.downloadProgress \\{\"bundleId\":\"b1\",\"received\":(\\d+),\"total\":\\1}")))
        val state = updater("getState")
        // A downloaded bundle is only pending: the built-in bundle is still in use and no trial is
        // running.
        assertEquals("b1 true false", "${state["pending"]} ${state["isBuiltin"]} ${state["trial"]}")
        assertTrue(File(host.app.filesDir, "bundles/b1/index.html").isFile)
        updater("apply")
        // apply without now keeps b1 pending rather than making it current.
        assertEquals("b1", updater("getState").getString("pending"))
    }

    @Test
    fun downloadsAreRefusedWithTheirCodes() {
        // The id is refused for its "!" before any download starts.
        assertEquals("INVALID_ID", code(download("bad!id")))
        assertEquals("CHECKSUM_MISMATCH", code(download("b2", sha = "00")))
        assertEquals("HTTP_404", code(host.call("CalriniaUpdater", "download", """{"bundleId":"b3","url":"${host.apiUrl}/files/none.zip","sha256":"0"}""")))
        // An entry path containing .. is refused, and so is a bundle holding only app.js (b5).
        assertEquals("INVALID_BUNDLE", code(download("b4", """{${page.format(4)},"../evil.txt":"x"}""")))
        assertEquals("INVALID_BUNDLE", code(download("b5", """{"app.js":"x"}""")))
        // Port 1 on loopback cannot be reached, which gives NETWORK rather than an HTTP code.
        assertEquals("NETWORK", code(host.call("CalriniaUpdater", "download", """{"bundleId":"b6","url":"http://127.0.0.1:1/b6.zip","sha256":"0"}""")))
        // apply with nothing downloaded is refused.
        assertEquals("NO_PENDING", code(host.call("CalriniaUpdater", "apply", """{"now":true}""")))
    }

    @Test
    fun appliedBundleIsServedOnTrialAndKeptWhenReady() {
        download("b1", """{${page.format(1)},"a/index.html":"<p>folder</p>","app.js":"js","c/[id]/x.html":"<p>customer</p>",""" +
            """"dynamic-routes.json":"{\"routes\":[{\"template\":\"/customers/[id]/\",\"target\":\"/c/[id]/\"}]}"}""")
        updater("apply", """{"now":true}""")
        assertEquals("b1 true", updater("getState").let { "${it["current"]} ${it["trial"]}" })
        assertEquals("served / 200 <p>v1</p>", served())
        assertEquals("served /a/ 200 <p>folder</p>", served("/a/"))
        assertEquals("served /app.js 200 js", served("/app.js"))
        // dynamic-routes.json maps /customers/42/x.html through the [id] template to the file
        // c/[id]/x.html.
        assertEquals("served /customers/42/x.html 200 <p>customer</p>", served("/customers/42/x.html"))
        updater("appReady")
        // After appReady and the wait, b1 stays current and the trial has ended.
        host.run("wait 20")
        assertEquals("b1 false", updater("getState").let { "${it["current"]} ${it["trial"]}" })
    }

    @Test
    fun trialWithoutAppReadyRollsBack() {
        download("b1")
        updater("apply", """{"now":true}""")
        updater("appReady")
        download("b2")
        updater("apply", """{"now":true}""")
        assertEquals("served / 200 <p>vb2</p>", served())
        // b2 never gets appReady, so after the wait it is rolled back to b1, the bundle that was
        // confirmed, and listed as failed and unreported.
        host.run("wait 16")
        val state = updater("getState")
        assertEquals("b1 [\"b2\"] [\"b2\"]", "${state["current"]} ${state["failed"]} ${state["unreportedFailures"]}")
        assertEquals("served / 200 <p>vb1</p>", served())
        // A failed bundle id is refused if downloaded again.
        assertEquals("FAILED_BEFORE", code(download("b2")))
        updater("clearReportedFailures")
        assertEquals("[]", updater("getState").getJSONArray("unreportedFailures").toString())
        // reset brings back the built-in page.
        updater("reset")
        assertTrue(served().contains("<main id=\"app\">Calrinia</main>"))
        assertEquals(true, updater("getState").getBoolean("isBuiltin"))
    }

    @Test
    fun firstTrialRollsBackToBuiltIn() {
        download("b1")
        updater("apply", """{"now":true}""")
        // With no confirmed bundle before it, a failed first trial falls back to the built-in one.
        host.run("wait 16")
        assertTrue(served().contains("Calrinia</main>"))
    }

    @Test
    fun restartsRouteTheBundles() {
        download("b1")
        // A restart alone turns the pending b1 into the current bundle on trial.
        host.run("restart")
        assertEquals("b1 true", updater("getState").let { "${it["current"]} ${it["trial"]}" })
        assertEquals("served / 200 <p>vb1</p>", served())
        // A second restart without appReady marks b1 failed and returns to the built-in bundle.
        host.run("restart")
        assertEquals("[\"b1\"] true", updater("getState").let { "${it["failed"]} ${it["isBuiltin"]}" })
        download("b2")
        host.run("restart")
        updater("appReady")
        // A changed bundle_native_version makes the next restart drop all bundles and the bundles
        // folder.
        AppPrefs.putString(host.app, "bundle_native_version", "1")
        host.run("restart")
        assertEquals(true, updater("getState").getBoolean("isBuiltin"))
        assertTrue(!File(host.app.filesDir, "bundles").exists())
    }

    @Test
    fun routeResolverRules() {
        // [id] matches one segment and [...rest] one or more, and the file part after the template
        // is kept. /docs/ (rest empty), /c/7/ (shorter than the template) and unparseable JSON all
        // give null.
        val routes = AppRouteResolver("""{"routes":[{"template":"/c/[id]/edit/","target":"/c/[id]/edit/"},{"template":"/docs/[...rest]/","target":"/docs/[...rest]/"}]}""")
        assertEquals("/c/[id]/edit/index.html", routes.resolve("/c/7/edit/index.html"))
        assertEquals("/docs/[...rest]/page.js", routes.resolve("/docs/a/b/page.js"))
        assertNull(routes.resolve("/docs/"))
        assertNull(routes.resolve("/c/7/"))
        assertNull(AppRouteResolver("not json").resolve("/c/7/edit/"))
    }
}
