package ir.calrinia.biz

import androidx.core.content.pm.ShortcutManagerCompat
import io.sentry.Sentry
import ir.calrinia.biz.web.CalriniaWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppStartTest : HostTest() {
    @Test
    fun applicationCreatesChannelsAndInstallsCrashLog() {
        val channels = host.notifications.notificationChannels.map { it.id }
        assertEquals(setOf("bookings", "schedule", "account", "insights", "updates", "workday"), channels.toSet())
        assertFalse(Sentry.isEnabled())
        host.run("crash disk full")
        assertTrue(host.data("CalriniaApp", "getCrashLog").getString("log").contains("IllegalStateException: disk full"))
        host.data("CalriniaApp", "clearCrashLog")
        assertEquals("", host.data("CalriniaApp", "getCrashLog").getString("log"))
    }

    @Test
    fun launchLoadsBuiltInAppWithPluginsClientAndShortcuts() {
        val bridge = host.activity.bridge
        for (id in listOf("App", "Auth", "Push", "Updater", "Widgets", "Biometric")) assertTrue(bridge.getPlugin("Calrinia$id") != null)
        assertTrue(shadowOf(bridge.webView).webViewClient is CalriniaWebViewClient)
        assertEquals(100, bridge.webView.settings.textZoom)
        assertTrue(host.run("get /").contains("<main id=\"app\">Calrinia</main>"))
        val paths = ShortcutManagerCompat.getDynamicShortcuts(host.app).associate { it.id to it.intent.getStringExtra("calrinia_url") }
        assertEquals(mapOf("new_appointment" to "/appointments/new/", "today" to "/calendar/", "new_customer" to "/customers/?new=1"), paths)
    }

    @Test
    fun launchAndNewIntentsReachBothPlugins() {
        host.run("kill")
        host.run("shortcut today")
        listen("CalriniaPush", "notificationOpened")
        assertEquals(listOf("CalriniaPush.notificationOpened {\"url\":\"\\/calendar\\/\"}"), host.events)
        listen("CalriniaApp", "contactShared")
        host.run("""share {"text":"BEGIN:VCARD\r\nFN:A\r\nEND:VCARD\r\n"}""")
        assertTrue(host.events.last().startsWith("CalriniaApp.contactShared {\"vcard\":\"BEGIN:VCARD"))
    }
}
