/*
 * Supplies reusable composable lambdas for Glance widget rows: a mark image, fixed-width spacers,
 * a text label, a weighted spacer and a thin bar. Each lambda is created once as a property of the
 * object, so layouts can pass the same instance instead of building a new lambda on every
 * composition. All but empty take RowScope as receiver and can only be used as children of a
 * Row.
 */
package ir.calrinia.biz.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.size
import androidx.glance.layout.width

import ir.calrinia.biz.R

/** Shared composable lambdas used by the Glance widget layouts. */
@Suppress("MagicNumber", "ktlint:standard:function-empty-block")
internal object WidgetSlots {
    /**
     * A null content description marks the image as decorative, so accessibility services skip it.
     */
    internal val mark: @Composable RowScope.() -> Unit =
        {
            Image(
                provider = ImageProvider(R.drawable.ic_calrinia_mark),
                contentDescription = null,
                modifier = GlanceModifier.size(16.dp),
            )
        }
    internal val gap6: @Composable RowScope.() -> Unit =
        { Spacer(GlanceModifier.width(6.dp)) }
    internal val gap12: @Composable RowScope.() -> Unit =
        { Spacer(GlanceModifier.width(12.dp)) }
    internal val gap8: @Composable RowScope.() -> Unit =
        { Spacer(GlanceModifier.width(8.dp)) }
    internal val appointmentLabel: @Composable RowScope.() -> Unit =
        { Label("نوبت", muted, 14) }
    /**
     * defaultWeight needs the RowScope receiver; the spacer takes all leftover row width and
     * pushes later items to the far edge.
     */
    internal val fill: @Composable RowScope.() -> Unit =
        { Spacer(GlanceModifier.defaultWeight()) }
    internal val empty: @Composable () -> Unit =
        {}
    /**
     * The 3x30dp Box has no children; its look comes only from the background drawable.
     */
    internal val timeBar: @Composable RowScope.() -> Unit =
        {
            Box(
                modifier = GlanceModifier
                    .width(3.dp)
                    .height(30.dp)
                    .background(ImageProvider(R.drawable.widget_time_bar)),
                content = empty,
            )
        }
    internal val gap10: @Composable RowScope.() -> Unit =
        { Spacer(GlanceModifier.width(10.dp)) }
}
