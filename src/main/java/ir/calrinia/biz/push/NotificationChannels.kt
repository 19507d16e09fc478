/*
 * Declares the app's six notification channels and maps incoming messages onto them. ensure
 * registers every channel on Android O and later, and it runs before each notification is built.
 * resolve uses a known channelId first, then falls back by message type, and finally falls back to
 * INSIGHTS.
 */
package ir.calrinia.biz.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * کانال‌های اعلان گلوب. نگاشت سه‌لایه:
 * 1) channelId دقیق؛ 2) fallback از روی type؛ 3) fallback نهایی `insights`.
 */
object NotificationChannels {
    const val BOOKINGS = "bookings"
    const val SCHEDULE = "schedule"
    const val ACCOUNT = "account"
    const val INSIGHTS = "insights"
    const val UPDATES = "updates"
    const val WORKDAY = "workday"

    private data class Spec(
        val id: String,
        val name: String,
        val description: String,
        val importance: Int
    )

    private val specs = listOf(
        Spec(BOOKINGS, "نوبت‌های جدید", "رزرو آنلاین تازه و نوبت‌های در انتظار تأیید", NotificationManager.IMPORTANCE_HIGH),
        Spec(SCHEDULE, "برنامهٔ روز", "خلاصهٔ نوبت‌های امروز کارکنان", NotificationManager.IMPORTANCE_DEFAULT),
        Spec(ACCOUNT, "کیف پول و اشتراک", "شارژ کیف پول، تمدید و پایان اشتراک", NotificationManager.IMPORTANCE_DEFAULT),
        Spec(INSIGHTS, "گزارش و راهنما", "گزارش کسب‌وکار و قدم‌های راه‌اندازی", NotificationManager.IMPORTANCE_LOW),
        Spec(UPDATES, "نسخهٔ تازهٔ اپ", "وقتی نسخهٔ تازه‌ای از اپ آماده است", NotificationManager.IMPORTANCE_DEFAULT),
        Spec(WORKDAY, "روز کاری", "اعلان ماندگار نوبت فعلی و بعدی در طول روز", NotificationManager.IMPORTANCE_LOW)
    )

    /**
     * The lookup set for resolve, so a channelId the app does not define is ignored rather than
     * used.
     */
    val ids: Set<String> = specs.map { it.id }.toSet()

    fun ensure(context: Context) {
        // Channels do not exist before API 26, so nothing is registered there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel whose id already exists does not add a duplicate, which lets this run
        // before every notification.
        specs.forEach { spec ->
            nm.createNotificationChannel(
                NotificationChannel(spec.id, spec.name, spec.importance).apply {
                    description = spec.description
                    // The persistent workday notification is kept off the launcher badge.
                    if (spec.id == WORKDAY) setShowBadge(false)
                }
            )
        }
    }

    /** اولویت: channelId دقیق ← fallback نوع ← insights. */
    fun resolve(channelId: String?, type: String?): String = when {
        channelId != null && channelId in ids -> channelId
        // For example, resolve("promo", "wallet") returns ACCOUNT because "promo" is not in ids,
        // and resolve(null, null) returns INSIGHTS.
        type == null -> INSIGHTS
        else -> when (type) {
            "new_online_booking",
            "first_online_booking",
            "deposit_receipt",
            "booking_pending" -> BOOKINGS
            "staff_agenda" -> SCHEDULE
            "wallet",
            "subscription" -> ACCOUNT
            "app_update" -> UPDATES
            else -> INSIGHTS
        }
    }
}
