/*
 * Turns an FCM data map into a local notification. It ensures the channels exist, resolves the
 * channel and derives an id. It also builds a tap intent into MainActivity, a neutral public
 * version for the lock screen, and optional approve and reject buttons handled by
 * NotificationActionReceiver. notify uses the data's tag and that id, so a later message with the
 * same tag replaces the earlier one.
 */
package ir.calrinia.biz.push

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import ir.calrinia.biz.MainActivity
import ir.calrinia.biz.R

/**
 * ساخت اعلان محلی از data پیام FCM، همراه نسخهٔ عمومیِ خنثی برای صفحهٔ قفل.
 */
object PushNotifications {
    const val ACTION_OPEN = "ir.calrinia.biz.OPEN_NOTIFICATION"
    const val EXTRA_URL = "calrinia_url"
    const val EXTRA_DELIVERY_ID = "calrinia_delivery_id"
    const val EXTRA_TYPE = "calrinia_type"

    /**
     * Prefers tag, then deliveryId, so a repeated message gets the same id. With neither, the
     * current time is hashed, giving a new id each time. The id also serves as the request code
     * for the PendingIntents.
     */
    fun notificationId(data: Map<String, String>): Int =
        (data["tag"] ?: data["deliveryId"] ?: System.currentTimeMillis().toString()).hashCode()

    fun show(context: Context, data: Map<String, String>) {
        NotificationChannels.ensure(context)
        val title = data["title"].orEmpty().ifEmpty { "گلوب" }
        val body = data["body"].orEmpty()
        val channelId = NotificationChannels.resolve(data["channelId"], data["type"])
        val id = notificationId(data)

        // باز کردن اپ با url، deliveryId و type اعلان.
        val openIntent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_OPEN
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_URL, data["url"])
            putExtra(EXTRA_DELIVERY_ID, data["deliveryId"])
            putExtra(EXTRA_TYPE, data["type"])
        }
        // Using id as the request code keeps each notification's open intent separate, and
        // FLAG_UPDATE_CURRENT refreshes the extras when an id recurs.
        val contentIntent = PendingIntent.getActivity(
            context, id, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val publicVersion = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_calrinia)
            .setColor(context.getColor(R.color.calrinia_brand))
            .setContentTitle(data["publicTitle"].orEmpty().ifEmpty { "گلوب" })
            .setContentText(data["publicBody"].orEmpty().ifEmpty { "یک اعلان تازه دارید" })
            .build()

        // اعلان اصلی؛ روی صفحهٔ قفل نسخهٔ عمومی نمایش داده می‌شود.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_calrinia)
            .setColor(context.getColor(R.color.calrinia_brand))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setPriority(
                if (channelId == NotificationChannels.BOOKINGS) {
                    // Bookings get high priority, which sets the alert level on devices older than
                    // Android O, where channel importance does not apply.
                    NotificationCompat.PRIORITY_HIGH
                } else {
                    NotificationCompat.PRIORITY_DEFAULT
                }
            )
            .setCategory(
                if (channelId == NotificationChannels.BOOKINGS) NotificationCompat.CATEGORY_EVENT
                else NotificationCompat.CATEGORY_STATUS
            )
        val token = data["actionToken"]
        // Buttons are added only when actions is exactly "approve_reject" and a non-empty token is
        // present. They carry the same id so that the result notice replaces this notification.
        if (data["actions"] == "approve_reject" && !token.isNullOrEmpty()) {
            builder.addAction(
                0,
                "تأیید",
                NotificationActionReceiver.pendingIntent(context, id, token, "approve", data)
            )
            builder.addAction(
                0,
                "رد",
                NotificationActionReceiver.pendingIntent(context, id, token, "reject", data)
            )
        }
        // اگر اعلان‌های اپ خاموش باشند چیزی نمایش داده نمی‌شود.
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return
        try {
            manager.notify(data["tag"], id, builder.build())
        } catch (e: SecurityException) {
            // مجوز نمایش اعلان در دسترس نیست.
        }
    }
}
