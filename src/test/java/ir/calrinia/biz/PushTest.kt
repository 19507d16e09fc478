/*
 * Checks the CalriniaPush plugin in two setups. PushPermissionTest boots with nothing granted and
 * walks through the permission and token flow. PushTest boots with POST_NOTIFICATIONS granted and
 * feeds data messages through the host's fcm-message command. Posted notifications are read from
 * the host's printed output and from the notification manager, receipts from the in-process
 * server's list, and plugin events from host.events once a listener has been added.
 */
package ir.calrinia.biz

import android.Manifest
import android.app.Notification
import ir.calrinia.biz.push.NotificationChannels
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PushPermissionTest : HostTest() {
    private fun status() = host.data("CalriniaPush", "getStatus")

    @Test
    fun permissionStates() {
        assertEquals("{\"permission\":\"default\",\"fcmAvailable\":false}", status().toString())
        // The reply to requestPermission is expected in the output of the following permission
        // command, so the call resolves only after the dialog is answered.
        host.run("""{"pluginId":"CalriniaPush","methodName":"requestPermission","options":{}}""")
        assertTrue(host.run("permission deny ${Manifest.permission.POST_NOTIFICATIONS}").contains("{\"permission\":\"denied\"}"))
        host.run("""{"pluginId":"CalriniaPush","methodName":"requestPermission","options":{}}""")
        assertTrue(host.run("permission grant ${Manifest.permission.POST_NOTIFICATIONS}").contains("{\"permission\":\"granted\"}"))
        assertEquals("granted", status().getString("permission"))
    }

    @Test
    fun tokensWithoutFirebase() {
        // Without Firebase, register still answers, with a null token.
        assertEquals("{\"token\":null,\"fcmAvailable\":false}", host.data("CalriniaPush", "register").toString())
        listen("CalriniaPush", "tokenChange")
        // The pushed token must both reach the tokenChange listener and be stored. After
        // unregister, getStatus has no token key at all.
        host.run("fcm-token tok-1")
        assertEquals(listOf("CalriniaPush.tokenChange {\"token\":\"tok-1\"}"), host.events)
        assertEquals("tok-1", status().getString("token"))
        host.data("CalriniaPush", "unregister")
        assertFalse(status().has("token"))
    }
}

class PushTest : HostTest(Manifest.permission.POST_NOTIFICATIONS) {
    private fun message(data: String) = host.run("fcm-message $data")
    /**
     * Matches the tag, or the numeric id written as text. first throws if no active notification
     * matches.
     */
    private fun posted(key: String): Notification = host.notifications.activeNotifications.first { it.tag == key || "${it.id}" == key }.notification

    @Test
    fun dataMessageIsShownOnItsChannelThenReceiptSent() {
        // Signing in is what lets receipts reach the server; noReceiptWithoutApi expects none
        // without it.
        host.signIn()
        val out = message("""{"title":"T","body":"B","type":"booking_pending","deliveryId":"d-1","actions":"approve_reject","actionToken":"act-1001","tag":"bk","publicTitle":"P"}""")
        // The id is the tag's String.hashCode. booking_pending with approve_reject goes to the
        // bookings channel with two buttons.
        assertTrue(out, out.contains("notification tag=bk id=${"bk".hashCode()} channel=bookings title=T text=B actions=[تأیید, رد]"))
        // publicTitle becomes the title of the public version, the one shown on a secure lock
        // screen.
        assertEquals("P", posted("bk").publicVersion.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("{\"deliveryId\":\"d-1\",\"event\":\"received\"}", host.server.receipts.single().toString())
        // The wallet type lands on account with no buttons even though actions is set, and the
        // missing body gives empty text.
        assertTrue(message("""{"title":"T","type":"wallet","deliveryId":"d-2","actions":"approve_reject"}""").contains("channel=account title=T text= actions=[]"))
        assertTrue(message("""{"channelId":"updates","type":"wallet","tag":"u"}""").contains("channel=updates"))
        // A channelId of updates is kept over the type, while promo ends up on insights.
        assertTrue(message("""{"channelId":"promo","tag":"p"}""").contains("channel=insights"))
        // Only d-1 and d-2 carried a deliveryId, so the two later messages add no receipt.
        assertEquals(2, host.server.receipts.size)
        // A message with no fields posts nothing, so the host prints an empty string.
        assertEquals("", message("{}"))
        assertEquals(NotificationChannels.SCHEDULE, NotificationChannels.resolve(null, "staff_agenda"))
    }

    @Test
    fun noReceiptWithoutApi() {
        message("""{"title":"T","deliveryId":"d-1"}""")
        assertTrue(host.server.receipts.isEmpty())
    }

    @Test
    fun showLocalAndClearAll() {
        host.data("CalriniaPush", "showLocal", """{"data":{"title":"T","body":"B","channelId":"schedule","tag":"s"}}""")
        assertEquals("schedule", posted("s").channelId)
        host.data("CalriniaPush", "clearAll")
        assertTrue(host.notifications.activeNotifications.isEmpty())
    }

    @Test
    fun tapOpensTheAppOnce() {
        // The tap comes while the app is killed. Across a listen, a restart and a second listen,
        // host.events must hold the open exactly once, carrying url, deliveryId and type but not
        // title.
        message("""{"title":"T","url":"/bookings/1/","deliveryId":"d-9","type":"booking_pending","tag":"t"}""")
        host.run("kill")
        host.run("tap t")
        listen("CalriniaPush", "notificationOpened")
        host.run("restart")
        listen("CalriniaPush", "notificationOpened")
        assertEquals(listOf("CalriniaPush.notificationOpened " + JSONObject("""{"url":"/bookings/1/","deliveryId":"d-9","type":"booking_pending"}""")), host.events)
        message("""{"title":"T","url":"/x/","tag":"u"}""")
        host.run("tap u")
        // With the app running, the tap is emitted at once; the expected text has its slashes
        // escaped as \/.
        assertEquals("CalriniaPush.notificationOpened {\"url\":\"\\/x\\/\"}", host.events.last())
    }

    @Test
    fun actionButtonsReplaceTheNotificationWithTheResult() {
        host.signIn()
        val booking = """"type":"booking_pending","actions":"approve_reject","actionToken":"act-1001","body":"B""""
        message("""{"title":"T",$booking,"tag":"a"}""")
        // Tapping a button by its label sends the action to the server. The notification with the
        // same tag and id is then replaced by a result with no buttons that keeps the body.
        assertTrue(host.run("tap a تأیید").contains("notification tag=a id=${"a".hashCode()} channel=bookings title=نوبت تأیید شد text=B actions=[]"))
        message("""{"title":"T",$booking,"tag":"b"}""")
        // The first approve used act-1001, so the server no longer finds it pending. Its
        // ACTION_TOKEN_INVALID message becomes the title.
        assertTrue(host.run("tap b رد").contains("title=این نوبت قبلاً بررسی شده است"))
        // Port 1 on loopback refuses the connection, which gives the offline failure title.
        host.data("CalriniaAuth", "configure", """{"apiBaseUrl":"http://127.0.0.1:1"}""")
        message("""{"title":"T",$booking,"tag":"c"}""")
        assertTrue(host.run("tap c رد").contains("title=ارسال نشد؛ اینترنت را بررسی کنید و از داخل اپ دوباره امتحان کنید"))
    }

    @Test
    fun rejectedBooking() {
        host.signIn()
        // Each test boots a fresh host, so the booking is pending again and this reject succeeds.
        host.run("""fcm-message {"title":"T","type":"booking_pending","actions":"approve_reject","actionToken":"act-1001","tag":"r"}""")
        assertTrue(host.run("tap r رد").contains("title=نوبت رد شد"))
    }
}
