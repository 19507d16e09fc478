/*
 * Renders a home-screen widget for the next appointment. Each composition loads the saved WidgetData
 * and then composes either a Locked view, when state is anything other than "ok", or a Card that links
 * to the calendar. With no next appointment, the card shows a message and today's count in Persian
 * digits. Otherwise it shows the start time, an optional end time, the service and a detail line,
 * and enlarges the time when the widget is tall.
 */
package ir.calrinia.biz.widget

import android.content.Context
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.text.FontWeight

/** The single next upcoming appointment. */
class NextAppointmentWidget : GlanceAppWidget() {
    /**
     * Glance composes one layout per listed size, so LocalSize reports a height of 110 or 170 dp;
     * only the 170 dp layout passes the 160 dp test and gets the 40 size.
     */
    override val sizeMode: SizeMode.Responsive = SizeMode.Responsive(
        setOf(DpSize(110.dp, 110.dp), DpSize(170.dp, 170.dp)),
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // Read on each composition: CalriniaWidgets.updateAll changes the widget's Glance state,
            // which recomposes a session that is already running, so it shows the newly saved summary.
            currentState<Preferences>()
            val data = WidgetData.load(context)
            val big = LocalSize.current.height >= 160.dp
            if (data.state != "ok") {
                Locked(context, data.state, large = big)
                return@provideContent
            }
            val next = data.next
            // The link carries the appointment id only when there is a next appointment; otherwise
            // it opens the plain calendar path.
            Card(context, if (next != null) "/calendar/?appointmentId=${next.id}" else "/calendar/") {
                RtlColumn(GlanceModifier.fillMaxSize()) {
                    Header("نوبت بعدی")
                    Spacer(GlanceModifier.defaultWeight())
                    if (next == null) {
                        Label("امروز نوبت دیگری ندارید", text, size = 16, weight = FontWeight.Bold, maxLines = 2)
                        Spacer(GlanceModifier.height(4.dp))
                        Label("${WidgetData.persianDigits(data.todayCount.toString())} نوبت امروز", muted, size = 12)
                    } else {
                        Label(next.time, text, size = if (big) 40 else 32, weight = FontWeight.Bold)
                        if (next.endTime.isNotEmpty())
                            Label("تا ${next.endTime}", muted, size = 12)
                        Spacer(GlanceModifier.height(if (big) 10.dp else 6.dp))
                        if (next.service.isNotEmpty())
                            Label(next.service, text, size = 14, weight = FontWeight.Medium)
                        // The line is skipped when detail returns an empty string.
                        detail(next).takeIf { it.isNotEmpty() }?.let { Label(it, muted, size = 12) }
                    }
                }
            }
        }
    }
}
