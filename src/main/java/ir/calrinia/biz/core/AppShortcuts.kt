/*
 * Publishes the app's long-press launcher shortcuts. Each fixed entry becomes a ShortcutInfoCompat
 * whose intent comes from WidgetData.openIntent with a web path, and the whole list replaces any
 * earlier dynamic shortcuts.
 */
package ir.calrinia.biz.core

import android.content.Context
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import ir.calrinia.biz.R
import ir.calrinia.biz.widget.WidgetData

/**
 * میانبرهای پویا (long-press روی آیکن اپ):
 * «نوبت جدید»، «تقویم امروز»، «مشتری جدید».
 */
object AppShortcuts {
    /**
     * id identifies the shortcut across republishing, label is shown to the user, path is the
     * in-app route the intent opens, and icon is a drawable resource.
     */
    private data class Shortcut(val id: String, val label: String, val path: String, val icon: Int)

    private val SHORTCUTS = listOf(
        Shortcut("new_appointment", "نوبت جدید", "/appointments/new/", R.drawable.ic_widget_add),
        Shortcut("today", "تقویم امروز", "/calendar/", R.drawable.ic_calrinia_mark),
        Shortcut("new_customer", "مشتری جدید", "/customers/?new=1", R.drawable.ic_widget_person_add),
    )

    fun publish(context: Context) {
        /**
         * Any failure while building or publishing is swallowed, so publish never throws into
         * MainActivity.onCreate.
         */
        runCatching {
            val items = SHORTCUTS.map { s ->
                ShortcutInfoCompat.Builder(context, s.id)
                    .setShortLabel(s.label)
                    .setIcon(IconCompat.createWithResource(context, s.icon))
                    .setIntent(WidgetData.openIntent(context, s.path))
                    .build()
            }
            // setDynamicShortcuts replaces the whole dynamic set, so calling publish on every
            // start leaves exactly these three.
            ShortcutManagerCompat.setDynamicShortcuts(context, items)
        }
    }
}
