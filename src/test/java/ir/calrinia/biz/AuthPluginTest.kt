package ir.calrinia.biz

import android.content.Context
import android.util.Base64
import com.getcapacitor.MessageHandler
import ir.calrinia.biz.core.AppPrefs
import ir.calrinia.biz.core.DeviceKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

class AuthPluginTest : HostTest() {
    private fun auth(method: String, options: String = "{}") = host.data("CalriniaAuth", method, options)
    private fun error(method: String, options: String = "{}") = host.call("CalriniaAuth", method, options).getJSONObject("error")
    private val secure get() = host.app.getSharedPreferences("calrinia_secure", Context.MODE_PRIVATE)

    @Test
    fun configureTrimsUrlAndKeepsOrClearsWorkspace() {
        auth("configure", """{"apiBaseUrl":"https://api.example//","workspaceId":"ws-1"}""")
        auth("configure", """{"apiBaseUrl":"https://api.example/v"}""")
        assertEquals("https://api.example/v ws-1", "${AppPrefs.apiBaseUrl(host.app)} ${AppPrefs.workspaceId(host.app)}")
        auth("configure", """{"workspaceId":null}""")
        assertEquals(null, AppPrefs.workspaceId(host.app))
    }

    @Test
    fun tokensAreKeptEncrypted() {
        auth("setTokens", """{"accessToken":"a1","refreshToken":"r1","newSession":true}""")
        auth("setTokens", """{"accessToken":"a2"}""")
        assertEquals("{\"accessToken\":\"a2\",\"refreshToken\":\"r1\"}", auth("getTokens").toString())
        assertFalse(secure.all.values.any { "r1" in it.toString() || "a2" in it.toString() })
        secure.edit().putString("refresh_token", "bm90IGEgY2lwaGVydGV4dA==").commit()
        assertEquals("{\"accessToken\":\"a2\"}", auth("getTokens").toString())
        auth("clearTokens")
        assertEquals("{}", auth("getTokens").toString())
    }

    @Test
    fun itemsRoundTrip() {
        auth("setItem", """{"key":"theme","value":"dark"}""")
        assertEquals("dark", auth("getItem", """{"key":"theme"}""").getString("value"))
        assertTrue(secure.contains("item:theme"))
        auth("setItem", """{"key":"theme"}""")
        assertFalse(auth("getItem", """{"key":"theme"}""").has("value"))
        assertEquals("key required", error("getItem").getString("message"))
    }

    @Test
    fun refreshRotatesThePair() {
        host.signIn()
        val fresh = auth("refresh", """{"refreshToken":"refresh-seed-1"}""")
        assertNotEquals("refresh-seed-1", fresh.getString("refreshToken"))
        assertEquals(fresh.toString(), auth("getTokens").toString())
        assertEquals(fresh.toString(), auth("refresh", """{"refreshToken":"refresh-seed-1"}""").toString())
        assertEquals(1, host.server.refreshCount)
        auth("setTokens", """{"accessToken":"a","refreshToken":"refresh-seed-1"}""")
        val failed = error("refresh")
        assertEquals("INVALID_REFRESH_TOKEN 401", "${failed.getString("code")} ${failed.getJSONObject("data").getInt("status")}")
    }

    @Test
    fun refreshFailsWithoutTokenOrApi() {
        assertEquals("NO_REFRESH_TOKEN", error("refresh").getString("code"))
        auth("setTokens", """{"refreshToken":"r"}""")
        assertEquals("NO_API_URL", error("refresh").getString("code"))
        auth("configure", """{"apiBaseUrl":"http://127.0.0.1:1"}""")
        assertEquals("HTTP_0", error("refresh").getString("code"))
    }

    @Test
    fun concurrentRefreshesSendOneRequest() {
        host.signIn()
        val bridge = shadowOf(host.activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        repeat(2) { bridge.postMessage("""{"callbackId":"r$it","type":"message","pluginId":"CalriniaAuth","methodName":"refresh","options":{"refreshToken":"refresh-seed-1"}}""") }
        val replies = host.run("wait 1").lines().filter { it.startsWith("reply CalriniaAuth.refresh ok") }
        assertEquals(2, replies.size)
        assertEquals(replies[0], replies[1])
        assertEquals(1, host.server.refreshCount)
    }

    @Test
    fun boundDeviceSignsTheRetry() {
        host.signIn()
        val key = auth("getDevicePublicKey")
        assertFalse(key.getBoolean("bound"))
        assertTrue(host.run("""fetch POST /v2/auth/device {"publicKey":"${key.getString("publicKey")}"} access-seed-1""").startsWith("fetched 200"))
        assertTrue(auth("refresh").getString("accessToken").startsWith("access-"))
        assertEquals(2, host.server.refreshCount)
        assertTrue(auth("getDevicePublicKey").getBoolean("bound"))
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(key.getString("publicKey"), 0))))
        verifier.update("text".toByteArray())
        assertTrue(verifier.verify(Base64.decode(DeviceKey.sign("text"), 0)))
        auth("setTokens", """{"accessToken":"x","refreshToken":"y","newSession":true}""")
        assertFalse(auth("getDevicePublicKey").getBoolean("bound"))
        auth("setDeviceBound")
        assertTrue(auth("getDevicePublicKey").getBoolean("bound"))
    }
}
