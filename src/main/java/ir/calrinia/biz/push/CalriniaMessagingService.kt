/*
 * Receives FCM callbacks. A new token is stored under "fcm_token" and passed to CalriniaPushPlugin.
 * Each data message is shown first, and a "received" event is then posted on a background thread,
 * but only when the message has a deliveryId and an API base URL is stored.
 */
package ir.calrinia.biz.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import ir.calrinia.biz.core.AppPrefs
import ir.calrinia.biz.core.Http
import ir.calrinia.biz.plugins.CalriniaPushPlugin

import org.json.JSONObject

/** تحویل پوش + ثبت دریافت نوتیفیکیشن (deliveryId). */
class CalriniaMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        AppPrefs.putString(applicationContext, "fcm_token", token)
        CalriniaPushPlugin.onTokenChanged(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Messages with no data payload are ignored completely, so nothing is shown and no receipt
        // is sent.
        if (data.isEmpty()) return
        PushNotifications.show(applicationContext, data)
        val deliveryId = data["deliveryId"] ?: return
        val base = AppPrefs.apiBaseUrl(applicationContext) ?: return
        // ثبت رسید دریافت اعلان در ترد جدا، چون درخواست شبکه است.
        Thread {
            Http.request(
                "POST", "$base/app/notifications/opened",
                AppPrefs.platformHeaders(applicationContext),
                JSONObject().put("deliveryId", deliveryId).put("event", "received")
            )
        }.start()
    }
}
