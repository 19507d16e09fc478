/*
 * Sets up process-wide services when the application starts: notification channels first, then
 * Sentry crash reporting with a fixed environment, release and tags, and finally the local crash
 * logger, so all of them exist before any activity or push handler runs.
 */
package ir.calrinia.biz

import android.app.Application
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid
import ir.calrinia.biz.core.AppPrefs
import ir.calrinia.biz.core.CrashLog
import ir.calrinia.biz.push.NotificationChannels

class CalriniaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        NotificationChannels.ensure(this)
        // Crash reporting بدون وابستگی Firebase.
        // اگر DSN خالی باشد کاملاً غیرفعال است (هیچ چیزی ارسال نمی‌شود).
        initCrashReporting()
        // رهگیر خطاهای کرش.
        CrashLog.install(this)
    }

    private fun initCrashReporting() {
        val dsn = ""
        if (dsn.isEmpty()) return
        SentryAndroid.init(this) { options ->
            options.dsn = dsn
            options.environment = "production"
            options.release = "ir.calrinia.biz@1.0.1+2"
            options.isSendDefaultPii = false
        }
        // Tags are set only after SentryAndroid.init, so every later event carries the platform,
        // the channel and the active bundle version read from AppPrefs.
        Sentry.setTag("platform", "android")
        Sentry.setTag("channel", "direct")
        Sentry.setTag("bundle", AppPrefs.bundleVersion(this))
    }
}
