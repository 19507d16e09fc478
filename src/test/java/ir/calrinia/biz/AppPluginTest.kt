package ir.calrinia.biz

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppPluginTest : HostTest() {
    private fun app(method: String, options: String = "{}") = host.data("CalriniaApp", method, options)

    @Test
    fun getInfo() {
        val info = app("getInfo")
        assertEquals("1.0.1 2 direct 2026.12.11.1437-ec3024e", "${info["versionName"]} ${info["versionCode"]} ${info["channel"]} ${info["bundleVersion"]}")
        assertEquals(JSONObject.NULL, info.get("installer"))
        assertEquals(info.getString("installationId"), app("getInfo").getString("installationId"))
    }

    @Test
    fun openExternalAndInstalledPackages() {
        val out = host.run("""{"pluginId":"CalriniaApp","methodName":"openExternal","options":{"url":"https://example.com/a"}}""")
        assertTrue(out.contains("{\"opened\":true}") && out.contains("started android.intent.action.VIEW https://example.com/a"))
        assertFalse(app("openExternal", """{"url":"https://example.com","packageName":"org.telegram.messenger"}""").getBoolean("opened"))
        assertEquals("url required", host.call("CalriniaApp", "openExternal").getJSONObject("error").getString("message"))
        assertTrue(app("isPackageInstalled", """{"packageName":"com.android.chrome"}""").getBoolean("installed"))
        assertFalse(app("isPackageInstalled", """{"packageName":"org.telegram.messenger"}""").getBoolean("installed"))
        assertEquals("{\"ignoring\":false,\"manufacturer\":\"robolectric\"}", app("getBatteryOptimization").toString())
    }

    @Test
    fun openSettingsTakesFirstScreenThatOpens() {
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", app("openSettings", """{"target":"battery"}""").getString("action"))
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", app("openSettings", """{"target":"autostart"}""").getString("action"))
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", app("openSettings", """{"target":"nope"}""").getString("action"))
        shadowOf(host.app.packageManager).removePackage("com.android.settings")
        assertEquals("{\"opened\":false}", app("openSettings", """{"target":"battery_request"}""").toString())
    }

    @Test
    fun textZoomIsAppliedAndKept() {
        assertEquals("{\"percent\":120,\"systemPercent\":100,\"choice\":\"large\"}", app("setTextZoom", """{"choice":"large"}""").toString())
        assertEquals(120, host.activity.bridge.webView.settings.textZoom)
        assertEquals("bad choice", host.call("CalriniaApp", "setTextZoom", """{"choice":"huge"}""").getJSONObject("error").getString("message"))
        host.run("restart")
        assertEquals(120, host.activity.bridge.webView.settings.textZoom)
        assertEquals(100, app("setTextZoom", """{"choice":"normal"}""").getInt("percent"))
    }

    @Test
    fun contactsPermissionReadAndPick() {
        assertEquals("prompt", app("contactsPermission").getString("permission"))
        assertEquals("NO_PERMISSION", host.call("CalriniaApp", "readContacts").getJSONObject("error").getString("code"))
        host.run("""{"pluginId":"CalriniaApp","methodName":"requestContactsPermission","options":{}}""")
        assertTrue(host.run("permission grant android.permission.READ_CONTACTS").contains("{\"permission\":\"granted\"}"))
        host.run("""contacts [{"id":1,"contactId":7,"name":"Sara, A;B","number":"0912 111"},{"id":2,"contactId":7,"name":"Sara, A;B","number":"0912222"},{"id":3,"contactId":8,"name":"Ali","number":" "},{"id":4,"contactId":9,"name":"Babak","number":"0935"}]""")
        val read = app("readContacts")
        assertEquals(2, read.getInt("count"))
        assertEquals("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Babak\r\nTEL;TYPE=CELL:0935\r\nEND:VCARD\r\nBEGIN:VCARD\r\nVERSION:3.0\r\nFN:Sara\\, A\\;B\r\n" +
            "TEL;TYPE=CELL:0912 111\r\nTEL;TYPE=CELL:0912222\r\nEND:VCARD\r\n", read.getString("vcard"))
        host.run("""{"pluginId":"CalriniaApp","methodName":"pickContact","options":{}}""")
        assertTrue(host.run("pick 4").contains("{\"vcard\":\"BEGIN:VCARD\\r\\nVERSION:3.0\\r\\nFN:Babak\\r\\nTEL;TYPE=CELL:0935\\r\\nEND:VCARD\\r\\n\"}"))
        host.run("""{"pluginId":"CalriniaApp","methodName":"pickContact","options":{}}""")
        assertTrue(host.run("pick cancel").contains("reply CalriniaApp.pickContact ok {\"vcard\":null}"))
    }

    @Test
    fun deniedContactsPermission() {
        host.run("""{"pluginId":"CalriniaApp","methodName":"requestContactsPermission","options":{}}""")
        assertTrue(host.run("permission deny android.permission.READ_CONTACTS").contains("{\"permission\":\"denied\"}"))
    }

    @Test
    fun sharedVcardIsEmittedOnceWithoutPhoto() {
        val card = "BEGIN:VCARD\r\nFN:A\r\nitem1.PHOTO;ENCODING=b:AAAA\r\n BBBB\r\n\tCCCC\r\nTEL:1\r\nEND:VCARD\r\n"
        host.run("kill")
        host.run("share " + JSONObject().put("text", card))
        listen("CalriniaApp", "contactShared")
        host.run("restart")
        listen("CalriniaApp", "contactShared")
        assertEquals(listOf("CalriniaApp.contactShared {\"vcard\":\"BEGIN:VCARD\\r\\nFN:A\\r\\nTEL:1\\r\\nEND:VCARD\\r\\n\"}"), host.events)
    }
}
