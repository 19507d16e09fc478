/*
 * Connects system widget broadcasts to the NextAppointmentWidget that renders the widget.
 */
package ir.calrinia.biz.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class NextAppointmentWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = NextAppointmentWidget()
}
