/*
 * Updates run in sequence: TodayWidget instances refresh only after every NextAppointmentWidget
 * instance has finished.
 */
package ir.calrinia.biz.widget

import android.content.Context

import androidx.glance.appwidget.updateAll

/** Refreshes every placed NextAppointmentWidget and TodayWidget. */
object CalriniaWidgets {

    suspend fun updateAll(context: Context) {
        NextAppointmentWidget().updateAll(context)
        TodayWidget().updateAll(context)
    }
}
