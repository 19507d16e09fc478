/*
 * Covers the CalriniaWidgets plugin: saving a summary, drawing the today and next widgets at
 * several sizes, the periodic refresh work in WorkManager, pinning, and the ongoing workday
 * notification. The server's clock is fixed before each test, so its summary and the widget times
 * are known in advance. Summaries come either from update calls or from the server through
 * refreshNow and the host's worker command. The widgets command prints one line per widget and
 * size, and host.widgetViews gives the inflated views.
 */
package ir.calrinia.biz

import android.Manifest
import android.appwidget.AppWidgetManager
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import ir.calrinia.biz.core.AppPrefs
import ir.calrinia.biz.widget.WidgetData
import ir.calrinia.biz.widget.WidgetRefreshWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Instant

class WidgetsTest : HostTest(Manifest.permission.POST_NOTIFICATIONS) {
    @Before
    fun tenInTehran() {
        // 06:30 UTC is 10:00 in Tehran (+03:30). The server lists only appointments starting after
        // this instant.
        host.server.now = { Instant.parse("2026-12-18T06:30:00Z") }
    }

    private fun widgets(method: String, options: String = "{}") = host.data("CalriniaWidgets", method, options)
    /**
     * Refresh work is tagged with the worker class name, so this gives every scheduled refresh.
     */
    private fun work() = WorkManager.getInstance(host.app).getWorkInfosByTag(WidgetRefreshWorker::class.java.name).get()
    /**
     * Keeps the printed lines that start with "widget <name>", one for each size.
     */
    private fun shown(widget: String) = host.run("widgets").lines().filter { it.startsWith("widget $widget") }

    @Test
    fun updateSavesSchedulesAndRedraws() {
        host.run("widgets")
        widgets("setWorkday", """{"enabled":true}""")
        val out = host.run("""{"pluginId":"CalriniaWidgets","methodName":"update","options":{"state":"ok","summary":{"todayCount":3,"upcoming":[{"startTime":"2026-12-18T12:00:00+03:30","serviceName":"S"}]}}}""")
        // todayCount 3 with one upcoming appointment gives the expected progress of 2/3.
        assertTrue(out, out.contains("title=نوبت بعدی ساعت ۱۲:۰۰ text=S progress=2/3"))
        // Times are stored in Persian digits at Tehran local time: 12:00+03:30 stays 12:00.
        assertEquals("۱۲:۰۰", WidgetData.load(host.app).upcoming.single().time)
        assertTrue(shown("today 250x180").single().endsWith("| ۳ | S | ۱۲:۰۰"))
        widgets("update", """{"state":"ok","summary":{"upcoming":[{"startTime":"2026-12-18T09:00:00+0530"}]}}""")
        // An offset without a colon is accepted. 09:00+05:30 is 03:30 UTC, which is 07:00 in
        // Tehran.
        assertEquals("۰۷:۰۰", WidgetData.load(host.app).upcoming.single().time)
        val id = work().single().id
        widgets("update", """{"state":"ok"}""")
        // Another update keeps the existing periodic work rather than replacing it, so its id is
        // unchanged.
        assertEquals(id, work().single().id)
        widgets("update", """{"state":"signed_out"}""")
        // signed_out cancels the work and clears the workday notification.
        assertEquals(WorkInfo.State.CANCELLED, work().single().state)
        assertTrue(host.notifications.activeNotifications.isEmpty())
    }

    @Test
    fun refreshNowSavesTheServersSummary() {
        host.signIn()
        assertEquals("ok", widgets("refreshNow").getString("state"))
        val next = WidgetData.load(host.app).next!!
        // apt-102 is the first appointment after 10:00 in Tehran.
        assertEquals("apt-102 ۱۱:۰۰ ۱۱:۳۰", "${next.id} ${next.time} ${next.endTime}")
        AppPrefs.setWorkspaceId(host.app, "ws-free")
        // ws-free is not on the pro plan, so the server answers 403 and the state becomes locked.
        assertEquals("locked", widgets("refreshNow").getString("state"))
        widgets("update", """{"state":"locked","workspaceId":"ws-none"}""")
        // ws-none is not a seeded workspace and the server answers 404. The worker is expected to
        // report Retry for that.
        assertEquals("worker Retry", host.run("worker").trim())
        assertEquals("locked", widgets("refreshNow").getString("state"))
        host.data("CalriniaAuth", "setTokens", """{"accessToken":"stale","refreshToken":"unknown"}""")
        // The refresh token is unknown, so the refresh fails with 401 and the state becomes
        // signed_out.
        assertEquals("signed_out", widgets("refreshNow").getString("state"))
        AppPrefs.setWorkspaceId(host.app, null)
        WidgetData.save(host.app, null, "ok")
        // With no workspace id, the saved state ok is what refreshNow returns.
        assertEquals("ok", widgets("refreshNow").getString("state"))
        host.data("CalriniaAuth", "clearTokens")
        AppPrefs.setWorkspaceId(host.app, "ws-pro")
        assertEquals("signed_out", widgets("refreshNow").getString("state"))
    }

    @Test
    fun staleAccessTokenIsRefreshedOnce() {
        host.signIn()
        host.data("CalriniaAuth", "setTokens", """{"accessToken":"stale"}""")
        assertEquals("ok", widgets("refreshNow").getString("state"))
        // The server rejects the stale access token, and exactly one token refresh is expected
        // before the retry succeeds.
        assertEquals(1, host.server.refreshCount)
    }

    @Test
    fun periodicWorkerRefreshes() {
        host.signIn()
        widgets("update", """{"state":"ok","workspaceId":"ws-pro"}""")
        assertEquals("apt-102", WidgetData.load(host.app).next!!.id)
        // Moving the clock to 12:00 in Tehran puts apt-102 in the past, so the worker's refresh
        // moves next on to apt-103.
        host.server.now = { Instant.parse("2026-12-18T08:30:00Z") }
        assertEquals("worker Success", host.run("worker").trim())
        assertEquals("apt-103", WidgetData.load(host.app).next!!.id)
    }

    @Test
    fun widgetsRenderEachSizeAndOpenTheApp() {
        host.signIn()
        widgets("refreshNow")
        val today = shown("today")
        assertEquals("widget today 250x110", today[2].substringBefore(':'))
        assertTrue(today[2], today[2].contains("۲۷ آذر | امروز | ۱ در انتظار تأیید | ۵ | بعدی ۱۱:۰۰ · اصلاح ابرو"))
        // Counts times from 10:00 to 19:59 on each line. The first two sizes list 2 and 4 of them.
        assertEquals(listOf(2, 4), today.take(2).map { line -> Regex("\\| ۱[۰-۹]:[۰-۹]{2}").findAll(line).count() })
        assertTrue(shown("next 170").single().endsWith("نوبت بعدی | ۱۱:۰۰ | تا ۱۱:۳۰ | اصلاح ابرو | مریم · لیلا"))
        fun timeSize(size: String) = host.widgetViews.getValue("next $size").findViewsWithText("۱۱:۰۰").let { (it.first() as TextView).textSize }
        // The next widget's time is drawn at 40 at size 170x170 and 32 at size 110x110.
        assertEquals(listOf(40f, 32f), listOf(timeSize("170x170"), timeSize("110x110")))
        listen("CalriniaPush", "notificationOpened")
        host.run("widget-tap next اصلاح ابرو")
        host.run("widget-tap today نوبت جدید")
        // Widget taps arrive as notificationOpened events; their urls are read with \/ turned back
        // into /.
        assertEquals(listOf("/calendar/?appointmentId=apt-102", "/appointments/new/"), host.events.map { it.substringAfter("\"url\":\"").substringBefore('"').replace("\\/", "/") })
    }

    /**
     * Widget texts begin with U+200F (right-to-left mark), so the search text gets it too.
     */
    private fun android.view.View.findViewsWithText(text: String) = ArrayList<android.view.View>().also { findViewsWithText(it, "\u200f" + text, android.view.View.FIND_VIEWS_WITH_TEXT) }

    @Test
    fun lockedAndSignedOutWidgets() {
        host.signIn("ws-free")
        widgets("refreshNow")
        assertTrue(shown("today 250x260").single().contains("نوبت بعدی و برنامهٔ امروز روی صفحهٔ اصلی | با پلن حرفه‌ای"))
        widgets("update", """{"state":"signed_out"}""")
        assertTrue(shown("next 110").single().contains("برای دیدن نوبت‌ها وارد شوید"))
    }

    @Test
    fun pinAsksTheLauncherWhereSupported() {
        // Without launcher support, pin reports requested false; the shadow then turns that
        // support on.
        assertFalse(widgets("pin", """{"kind":"next"}""").getBoolean("requested"))
        shadowOf(AppWidgetManager.getInstance(host.app)).setRequestPinAppWidgetSupported(true)
        assertTrue(widgets("pin").getBoolean("requested"))
    }

    @Test
    fun workdayNotificationFollowsTheDay() {
        host.signIn()
        widgets("refreshNow")
        val on = host.run("""{"pluginId":"CalriniaWidgets","methodName":"setWorkday","options":{"enabled":true}}""")
        assertTrue(on, on.contains("{\"enabled\":true,\"promoted\":false}"))
        // The workday notification uses id 4201 on the workday channel, with progress 1/5 from the
        // server's summary.
        assertTrue(on, on.contains("id=4201 channel=workday title=نوبت بعدی ساعت ۱۱:۰۰ text=اصلاح ابرو · مریم · لیلا progress=1/5"))
        // A locked state removes it, printed as tag null and id 4201.
        assertTrue(host.run("""{"pluginId":"CalriniaWidgets","methodName":"update","options":{"state":"locked"}}""").contains("removed null/4201"))
        widgets("update", """{"state":"ok","summary":{"todayCount":0,"upcoming":[{"startTime":"12:00"}]}}""")
        // With todayCount 0 nothing is posted, even though an appointment is upcoming.
        assertTrue(host.notifications.activeNotifications.isEmpty())
        widgets("update", """{"state":"ok","summary":{"todayCount":1,"upcoming":[{"startTime":"12:00"}]}}""")
        // setWorkday without enabled turns the notification off and removes it.
        assertTrue(host.run("""{"pluginId":"CalriniaWidgets","methodName":"setWorkday","options":{}}""").contains("removed null/4201"))
        assertEquals("{\"enabled\":false,\"promoted\":false}", widgets("getWorkday").toString())
    }
}
