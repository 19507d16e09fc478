/*
 * Shows today's appointment progress as one ongoing notification built from the summary that
 * WidgetData last saved. A flag in AppPrefs switches it on or off, and setEnabled applies a change
 * at once by calling update. update either cancels the notification or rebuilds it under a fixed
 * ID, so repeated calls after each widget refresh replace it rather than stacking copies. On API
 * 36 and above, platformProgress builds a segmented ProgressStyle notification that asks to be
 * promoted. Older versions get a NotificationCompat progress bar. canPostPromoted reports whether
 * the system will honour that promotion.
 */
package ir.calrinia.biz.workday

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ir.calrinia.biz.R
import ir.calrinia.biz.core.AppPrefs
import ir.calrinia.biz.push.NotificationChannels
import ir.calrinia.biz.widget.WidgetData

object WorkdayNotification {
    private const val ENABLED = "workday_enabled"
    /**
     * This value is both the notification ID and the PendingIntent request code, so every update
     * replaces the same notification and the same intent slot.
     */
    private const val ID = 4201

    fun isEnabled(context: Context) = AppPrefs.getBoolean(context, ENABLED)

    fun setEnabled(context: Context, enabled: Boolean) {
        AppPrefs.putBoolean(context, ENABLED, enabled)
        update(context)
    }

    fun update(context: Context) {
        val manager = NotificationManagerCompat.from(context)
        val summary = WidgetData.load(context)
        val upcoming = summary.upcoming
        // The notification is removed when it is disabled, when the state isn't ok (signed_out or
        // locked), when today has no appointments, or when there is neither a next appointment nor
        // an upcoming list.
        if (!isEnabled(context) || summary.state != "ok" || summary.todayCount == 0 ||
            (summary.next == null && upcoming.isEmpty())
        ) {
            manager.cancel(ID)
            return
        }
        if (!manager.areNotificationsEnabled()) return
        NotificationChannels.ensure(context)

        // The guard above ensures that next or the first upcoming entry exists, so first() can't
        // fail here.
        val next = summary.next ?: upcoming.first()
        val total = summary.todayCount
        // Finished appointments are today's total minus those still upcoming. For example, 8 total
        // and 3 upcoming gives 5, while 10 upcoming against 8 total is clamped to 0.
        val completed = (total - upcoming.size).coerceIn(0, total)
        val pTotal = WidgetData.persianDigits(total.toString())
        val pCompleted = WidgetData.persianDigits(completed.toString())
        val title = "نوبت بعدی ساعت ${next.time}"
        // Empty fields are dropped before joining with a middle dot. If all three are empty, the
        // progress text is used instead.
        val detail = listOf(next.service, next.customer, next.staff)
            .filter(String::isNotEmpty)
            .joinToString(" · ")
            .ifEmpty { "$pCompleted از $pTotal نوبت امروز" }
        val progressText = "$pCompleted از $pTotal نوبت امروز"
        // FLAG_UPDATE_CURRENT replaces the extras of the PendingIntent already held under this
        // request code.
        val open = PendingIntent.getActivity(
            context,
            ID,
            WidgetData.openIntent(context, "/calendar/"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            platformProgress(context, title, detail, title, progressText, completed, total, open)
        } else {
            // Because visibility is VISIBILITY_PRIVATE, this copy is the one shown on a secure
            // lock screen. It carries only the title and counts, leaving out service, customer and
            // staff.
            val publicVersion = NotificationCompat.Builder(context, NotificationChannels.WORKDAY)
                .setSmallIcon(R.drawable.ic_stat_calrinia)
                .setContentTitle(title)
                .setContentText(progressText)
                .build()
            NotificationCompat.Builder(context, NotificationChannels.WORKDAY)
                .setSmallIcon(R.drawable.ic_stat_calrinia)
                .setColor(context.getColor(R.color.calrinia_brand))
                .setContentTitle(title)
                .setContentText(detail)
                .setSubText("$pCompleted از $pTotal")
                .setProgress(total, completed, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion)
                .setContentIntent(open)
                .build()
        }
        try {
            manager.notify(ID, notification)
        } catch (_: SecurityException) {
            // Ignored when the notification permission is missing.
        }
    }

    // Platform ProgressStyle notification with one segment per appointment,
    // requested as a promoted ongoing notification.
    @RequiresApi(Build.VERSION_CODES.BAKLAVA)
    private fun platformProgress(
        context: Context,
        title: String,
        text: String,
        publicTitle: String,
        progressText: String,
        completed: Int,
        total: Int,
        open: PendingIntent,
    ): Notification {
        val color = context.getColor(R.color.calrinia_brand)
        val publicVersion = Notification.Builder(context, NotificationChannels.WORKDAY)
            .setSmallIcon(R.drawable.ic_stat_calrinia)
            .setColor(color)
            .setContentTitle(publicTitle)
            .setContentText(progressText)
            .build()
        val style = Notification.ProgressStyle()
            .setProgressSegments(
                List(total.coerceAtLeast(1)) {
                    Notification.ProgressStyle
                        .Segment(1)
                        .setColor(color)
                },
            )
            .setProgress(completed)
            .setStyledByProgress(true)
        val builder = Notification.Builder(context, NotificationChannels.WORKDAY)
            .setSmallIcon(R.drawable.ic_stat_calrinia)
            .setColor(color)
            .setSubText(progressText)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(style)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setContentIntent(open)
        // The title ends with next.time, so when the time has no spaces the short critical text is
        // just that time.
        return builder
            .addExtras(Bundle().apply { putBoolean("android.requestPromotedOngoing", true) })
            .setShortCriticalText(publicTitle.substringAfterLast(' '))
            .build()
    }

    /**
     * This needs both API 36 and the manager's permission check, and it is false when the service
     * is unavailable.
     */
    fun canPostPromoted(context: Context): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA &&
            context.getSystemService(NotificationManager::class.java)
                ?.canPostPromotedNotifications() == true
    }
}
