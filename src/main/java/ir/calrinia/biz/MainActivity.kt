/*
 * Hosts the Capacitor web app. Before the bridge exists, it installs the splash screen, registers
 * the six native plugins and lets BundleManager inspect the bundle. After super.onCreate, it
 * replaces the WebView client, applies system text scaling, publishes launcher shortcuts and
 * forwards the launch intent to the push and app plugins. onNewIntent repeats that forwarding for
 * intents delivered to the running activity.
 */
package ir.calrinia.biz

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.getcapacitor.BridgeActivity
import ir.calrinia.biz.core.AppShortcuts
import ir.calrinia.biz.core.TextZoom
import ir.calrinia.biz.plugins.CalriniaAppPlugin
import ir.calrinia.biz.plugins.CalriniaAuthPlugin
import ir.calrinia.biz.plugins.CalriniaBiometricPlugin
import ir.calrinia.biz.plugins.CalriniaPushPlugin
import ir.calrinia.biz.plugins.CalriniaUpdaterPlugin
import ir.calrinia.biz.plugins.CalriniaWidgetsPlugin
import ir.calrinia.biz.updater.BundleManager
import ir.calrinia.biz.web.CalriniaWebViewClient

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // SplashScreen باید قبل از super.onCreate نصب شود (API پایدار Jetpack).
        installSplashScreen()
        // پلاگین‌های بومی Calrinia را پیش از بارگذاری bridge ثبت می‌کنیم تا در وب در دسترس باشند.
        registerPlugin(CalriniaAppPlugin::class.java)
        registerPlugin(CalriniaAuthPlugin::class.java)
        registerPlugin(CalriniaPushPlugin::class.java)
        registerPlugin(CalriniaUpdaterPlugin::class.java)
        registerPlugin(CalriniaWidgetsPlugin::class.java)
        registerPlugin(CalriniaBiometricPlugin::class.java)
        // بررسی وضعیت باندل در ابتدای هر بار اجرای اپ.
        BundleManager.onAppStart(this)
        // Everything below uses bridge, which BridgeActivity creates inside super.onCreate, so
        // these calls must stay after this line.
        super.onCreate(savedInstanceState)
        // devtools در اپ کاربری همیشه ممنوع است.
        WebView.setWebContentsDebuggingEnabled(false)
        // Replaces the client the bridge installed with CalriniaWebViewClient, which receives the
        // bridge itself so it can work with it.
        bridge.webViewClient = CalriniaWebViewClient(bridge)
        // مقیاس متن سیستم برای وب‌ویو.
        TextZoom.apply(this, bridge.webView)
        // Quick actions سیستمی (long-press آیکن) به‌روز می‌شوند.
        AppShortcuts.publish(this)
        // اگر اپ با کلیک اعلان یا میانبر بالا آمده، intent را به پلاگین‌ها بده.
        CalriniaPushPlugin.handleIntent(intent)
        CalriniaAppPlugin.handleIntent(this, intent)
    }

    /**
     * Runs when Android delivers a new notification tap or shortcut to this existing activity
     * instead of creating another, so both handlers see it just as they do at launch.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        CalriniaPushPlugin.handleIntent(intent)
        CalriniaAppPlugin.handleIntent(this, intent)
    }
}
