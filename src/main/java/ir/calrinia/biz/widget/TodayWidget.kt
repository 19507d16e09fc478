/*
 * Builds a home-screen widget with Jetpack Glance that shows today's appointment summary and
 * adapts its layout to the widget's height. Each composition of a responsive size loads the saved
 * WidgetData, recomposed when CalriniaWidgets.updateAll changes the Glance state. A non-"ok" state
 * short-circuits to the lock card. Otherwise a header row with two quick actions sits at the top,
 * and the count row and appointment lines are pushed to the bottom. The number of appointment rows
 * depends on the height Glance reports through LocalSize.
 */
package ir.calrinia.biz.widget

import android.content.Context
import androidx.compose.runtime.Composable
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
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import ir.calrinia.biz.R

/**
 * Today-card widget. Today's count, a pending pill, RTL quick actions
 * (new customer and new appointment), and either the next appointment
 * (smallest size) or a list of upcoming appointments (larger sizes).
 */
class TodayWidget : GlanceAppWidget() {

    /**
     * Glance composes the content once for each listed size, and LocalSize then reports the
     * matched size. All three sizes share one width, so only the height thresholds below pick the
     * layout.
     */
    override val sizeMode =
        SizeMode.Responsive(
            setOf(
                DpSize(250.dp, 110.dp), // smallest — count + next appointment
                DpSize(250.dp, 180.dp), // medium
                DpSize(250.dp, 260.dp), // tall — room for the upcoming list
            )
        )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            currentState<Preferences>()
            val summary = WidgetData.load(context)
            // Any state other than "ok" shows the lock card; it is
            // compact below 160dp.
            val widgetHeight = LocalSize.current.height
            if (summary.state != "ok") {
                Locked(context, summary.state, large = widgetHeight >= 160.dp)
                return@provideContent
            }
            // With the listed sizes, the 110dp height is smallest and shows one line. The 180dp
            // height shows two upcoming rows, and only the 260dp height is roomy and shows four.
            val smallest = widgetHeight < 170.dp
            val roomy = widgetHeight >= 250.dp
            Card(context, "/calendar/") {
                RtlColumn(GlanceModifier.fillMaxSize()) {
                    RtlRow(
                        GlanceModifier.fillMaxWidth(),
                        {
                            // The weighted Box takes all width the action buttons leave free.
                            // CenterEnd in an LTR host and CenterStart otherwise both resolve to
                            // the right edge, so the header stays on the right either way.
                            Box(
                                GlanceModifier.defaultWeight(),
                                contentAlignment = if (hostIsLtr()) Alignment.CenterEnd else Alignment.CenterStart,
                            ) {
                                Header("امروز", WidgetData.dayLabel(summary.jalaliDate))
                            }
                        },
                        { Spacer(GlanceModifier.width(8.dp)) },
                        {
                            RoundAction(
                                context,
                                R.drawable.ic_widget_person_add,
                                "مشتری جدید",
                                "/customers/?new=1",
                            )
                        },
                        { Spacer(GlanceModifier.width(8.dp)) },
                        {
                            RoundAction(
                                context,
                                R.drawable.ic_widget_add,
                                "نوبت جدید",
                                "/appointments/new/",
                            )
                        },
                    )
                    // This weighted spacer absorbs the leftover height, holding the header at the
                    // top and the rows below at the bottom.
                    Spacer(GlanceModifier.defaultWeight())
                    RtlRow(
                        GlanceModifier.fillMaxWidth(),
                        { Label(WidgetData.persianDigits(summary.todayCount.toString()), text, 34, FontWeight.Bold) },
                        { Spacer(GlanceModifier.width(8.dp)) },
                        { Label(" ", text, 22, FontWeight.Medium) },
                        // Spacer and pill only appear when something is pending.
                        { if (summary.pendingCount > 0) Spacer(GlanceModifier.width(10.dp)) },
                        {
                            if (summary.pendingCount > 0) Pill(
                                "${WidgetData.persianDigits(summary.pendingCount.toString())} در انتظار تأیید",
                            )
                        },
                        { Spacer(GlanceModifier.defaultWeight()) },
                    )
                    // Copied into a local so the null check in the branch below smart-casts it.
                    val next = summary.next
                    when {
                        // Smallest size: a single line with the next appointment.
                        smallest ->
                            Label(
                                if (next == null) "نوبت دیگری برای امروز نمانده"
                                else "بعدی ${next.time}" +
                                    if (next.service.isNotEmpty()) " · ${next.service}" else "",
                                muted, 13,
                            )
                        else -> {
                            Spacer(GlanceModifier.height(10.dp))
                            // take returns fewer items when the list is shorter, so a single
                            // upcoming appointment renders one row with no spacer.
                            val shown = summary.upcoming.take(if (roomy) 4 else 2)
                            // Spacers go between rows, never after the last one.
                            RtlColumn {
                                // An empty list shows the same "none left today" message as the
                                // smallest layout's null case.
                                if (shown.isEmpty()) {
                                    Label("نوبت دیگری برای امروز نمانده", muted, 13)
                                }
                                shown.forEachIndexed { index, a ->
                                    if (index > 0) {
                                        Spacer(GlanceModifier.height(8.dp))
                                    }
                                    AppointmentRow(a)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // One upcoming appointment: dot, time, then service and detail lines.
    @Composable
    private fun AppointmentRow(a: WidgetData.Appointment) {
        RtlRow(
            GlanceModifier.fillMaxWidth(),
            { Dot(accent) },
            { Spacer(GlanceModifier.width(6.dp)) },
            { Label(a.time, text, 14, FontWeight.Bold) },
            { Spacer(GlanceModifier.width(10.dp)) },
            {
                RtlColumn(GlanceModifier.defaultWeight()) {
                    // A blank service falls back to a fixed label so the row never renders an
                    // empty title.
                    Label(a.service.ifEmpty { "نوبت" }, text, 13, FontWeight.Medium)
                    val d = detail(a)
                    // The second line is omitted rather than left blank when detail yields an
                    // empty string, which keeps rows short.
                    if (d.isNotEmpty()) Label(d, muted, 12)
                }
            },
        )
    }
}
