/*
 * Lets the web layer drive the home-screen widgets and the workday notification. update stores the
 * workspace id and the rendered summary, then schedules or cancels the periodic refresh worker
 * according to the reported state. It redraws all widgets and the notification on a background
 * coroutine before resolving. refreshNow runs a single refresh and returns the stored state, pin
 * asks the launcher to add a widget, and setWorkday and getWorkday toggle and read the
 * notification settings.
 */
package ir.calrinia.biz.plugins

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Build

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import ir.calrinia.biz.core.AppPrefs
import ir.calrinia.biz.widget.CalriniaWidgets
import ir.calrinia.biz.widget.NextAppointmentWidgetReceiver
import ir.calrinia.biz.widget.TodayWidgetReceiver
import ir.calrinia.biz.widget.WidgetData
import ir.calrinia.biz.widget.WidgetRefreshWorker
import ir.calrinia.biz.workday.WorkdayNotification

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

@CapacitorPlugin(name = "CalriniaWidgets")
class CalriniaWidgetsPlugin : Plugin() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or its other jobs, and
     * Dispatchers.IO keeps storage and widget work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** JS pushes the signed-in user's rendered data. */
    @PluginMethod
    fun update(call: PluginCall) {
        // A missing state is treated as "ok", which schedules the refresh worker.
        val state = call.getString("state") ?: "ok"
        AppPrefs.setWorkspaceId(context, call.getString("workspaceId"))
        // The summary is copied into a plain JSONObject through its string form, and an absent
        // summary is saved as null.
        WidgetData.save(context, call.getObject("summary")?.let { JSONObject(it.toString()) }, state)
        // Signed out stops the periodic refresh; any other state (re)schedules it.
        if (state == "signed_out") WidgetRefreshWorker.cancel(context)
        else WidgetRefreshWorker.schedule(context)
        // The call resolves only after the widgets and the notification have been redrawn, so
        // awaiting it in JS covers the rendering.
        scope.launch {
            CalriniaWidgets.updateAll(context)
            WorkdayNotification.update(context)
            call.resolve()
        }
    }

    /** Runs one refresh right away and returns the resulting widget state. */
    @PluginMethod
    fun refreshNow(call: PluginCall) {
        scope.launch {
            WidgetRefreshWorker.refresh(context)
            call.resolve(JSObject().put("state", WidgetData.state(context)))
        }
    }

    @PluginMethod
    fun pin(call: PluginCall) {
        val manager = AppWidgetManager.getInstance(context)
        // Any kind other than "next", including a missing one, pins the Today widget.
        val receiver = if (call.getString("kind") == "next")
            NextAppointmentWidgetReceiver::class.java else TodayWidgetReceiver::class.java
        // Pinning needs API 26 and launcher support; otherwise "requested" is false.
        val requested = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            manager.isRequestPinAppWidgetSupported &&
            manager.requestPinAppWidget(ComponentName(context, receiver), null, null)
        // true means the pin request was sent to the launcher, not that the user placed the
        // widget.
        call.resolve(JSObject().put("requested", requested))
    }

    /**
     * Toggles the workday notification and reports whether it is enabled and
     * whether [WorkdayNotification.canPostPromoted] allows a promoted one.
     */
    @PluginMethod
    fun setWorkday(call: PluginCall) {
        // A missing enabled value counts as false and disables the notification.
        WorkdayNotification.setEnabled(context, call.getBoolean("enabled") ?: false)
        // The values are read back after the change rather than echoed from the input.
        call.resolve(
            JSObject()
                .put("enabled", WorkdayNotification.isEnabled(context))
                .put("promoted", WorkdayNotification.canPostPromoted(context)),
        )
    }

    @PluginMethod
    fun getWorkday(call: PluginCall) {
        // Returns the same fields as setWorkday without changing any setting.
        call.resolve(
            JSObject()
                .put("enabled", WorkdayNotification.isEnabled(context))
                .put("promoted", WorkdayNotification.canPostPromoted(context)),
        )
    }
}
