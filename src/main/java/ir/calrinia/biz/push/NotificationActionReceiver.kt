/*
 * Handles the approve and reject buttons on a pending-booking notification. pendingIntent packs
 * the token, action, notification id, tag and body into a broadcast. onReceive posts the token and
 * action to the server on a plain thread while goAsync keeps the broadcast alive. It then reposts
 * a result notice under the same tag and id, which replaces the notification that had the buttons.
 */
package ir.calrinia.biz.push

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import ir.calrinia.biz.R
import ir.calrinia.biz.core.AppPrefs
import ir.calrinia.biz.core.Http

import org.json.JSONObject

/** اجرای دکمه‌های تعاملی اعلان برای نوبت منتظر؛ صاحب تصمیم همچنان سرور هست. */
class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val token = intent.getStringExtra(EXTRA_TOKEN) ?: return
        val action = intent.getStringExtra(EXTRA_ACTION) ?: return
        // Falls back to 0 when the extra is missing, and together with tag it targets the
        // notification being replaced.
        val id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
        val tag = intent.getStringExtra(EXTRA_TAG)
        // درخواست شبکه در ترد جدا؛ goAsync گیرنده را تا finish زنده نگه می‌دارد.
        val pendingResult = goAsync()
        Thread {
            try {
                val base = AppPrefs.apiBaseUrl(context)
                // With no stored base URL, no request is made, and the built status 0 leads to the
                // offline message below.
                val response = if (base == null) {
                    Http.Response(0, null)
                } else {
                    Http.request(
                        "POST", "$base/app/notification-actions",
                        AppPrefs.platformHeaders(context),
                        JSONObject().put("actionToken", token).put("action", action)
                    )
                }
                // Order matters here. Any ok response is labelled by action, so an ok action other
                // than "approve" reads as rejected. Otherwise the server's error.message is shown
                // if it is non-empty, and a generic prompt is shown if it is not.
                val label = when {
                    response.ok && action == "approve" -> "نوبت تأیید شد"
                    response.ok -> "نوبت رد شد"
                    response.status == 0 -> "ارسال نشد؛ اینترنت را بررسی کنید و از داخل اپ دوباره امتحان کنید"
                    else -> (response.body?.optJSONObject("error")?.optString("message")
                        ?.takeIf { it.isNotEmpty() } ?: "این کار انجام نشد؛ از داخل اپ بررسی کنید")
                }
                val notice = NotificationCompat.Builder(context, NotificationChannels.BOOKINGS)
                    .setSmallIcon(R.drawable.ic_stat_calrinia)
                    .setColor(context.getColor(R.color.calrinia_brand))
                    .setContentTitle(label)
                    .setContentText(intent.getStringExtra(EXTRA_BODY))
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setTimeoutAfter(if (response.ok) 8000L else 0L)
                    .build()
                // An exception from notify is swallowed so that it does not escape the thread.
                runCatching {
                    NotificationManagerCompat.from(context).notify(tag, id, notice)
                }
            } finally {
                pendingResult.finish()
            }
        }.start()
    }

    companion object {
        private const val EXTRA_TOKEN = "action_token"
        private const val EXTRA_ACTION = "action"
        private const val EXTRA_NOTIFICATION_ID = "notification_id"
        private const val EXTRA_TAG = "tag"
        private const val EXTRA_BODY = "body"

        /**
         * The request code notificationId * 31 + action.hashCode() keeps approve and reject apart
         * for one notification. Otherwise FLAG_UPDATE_CURRENT would make the second intent
         * overwrite the first one's extras.
         */
        fun pendingIntent(
            context: Context,
            notificationId: Int,
            token: String,
            action: String,
            data: Map<String, String>
        ): PendingIntent = PendingIntent.getBroadcast(
            context,
            notificationId * 31 + action.hashCode(),
            Intent(context, NotificationActionReceiver::class.java).apply {
                putExtra(EXTRA_TOKEN, token)
                putExtra(EXTRA_ACTION, action)
                putExtra(EXTRA_NOTIFICATION_ID, notificationId)
                putExtra(EXTRA_TAG, data["tag"])
                putExtra(EXTRA_BODY, data["body"])
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
