/*
 * Updates run in sequence: TodayWidget instances refresh only after every NextAppointmentWidget
 * instance has finished.
 */
/*
 * Builds the Glance home-screen widget pieces so that text and layout read right to left whatever
 * the host's layout direction is. hostIsLtr reads that direction, and the layout helpers and Label
 * use it. RtlRow reverses its slots on an LTR host, RtlColumn picks an edge alignment, and Label
 * adds a direction mark and a matching text alignment. Card and RoundAction are tap targets that
 * open WidgetData.openIntent for a path. Locked combines Card, Header, Label and Pill into the
 * signed-out or locked screen.
 */
package ir.calrinia.biz.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.appwidget.updateAll
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import ir.calrinia.biz.R

/** Refreshes every placed NextAppointmentWidget and TodayWidget. */
object CalriniaWidgets {
    /**
     * A session that is already running only recomposes when its Glance state changes, so each
     * refresh stamps it before the update; the widgets then read the newly saved WidgetData.
     */
    private val REFRESHED = longPreferencesKey("refreshed")

    suspend fun updateAll(context: Context) {
        for (widget in listOf(NextAppointmentWidget(), TodayWidget())) {
            GlanceAppWidgetManager(context).getGlanceIds(widget.javaClass).forEach { id ->
                updateAppWidgetState(context, id) { it[REFRESHED] = System.currentTimeMillis() }
            }
            widget.updateAll(context)
        }
    }
}

/**
 * Colours resolve from resources at render time, so they follow the widget colour resources rather
 * than fixed values; text, muted and accent are internal so other code in the module can use them.
 */
internal val text = ColorProvider(R.color.widget_text)
internal val muted = ColorProvider(R.color.widget_text_muted)
internal val accent = ColorProvider(R.color.widget_accent)
private val brandText = ColorProvider(R.color.widget_brand_text)
private val onAction = ColorProvider(R.color.widget_on_action)

// True when the HOST layout direction is LTR.
//
// Read from the host context's resources configuration.
@Composable
internal fun hostIsLtr(): Boolean =
    LocalContext.current.resources.configuration.layoutDirection ==
        android.util.LayoutDirection.LTR

// Renders its slots in an order that reads RTL.
//
// Slots are authored in RTL order; on an LTR host they are reversed so the
// visual order still reads right to left. On an RTL host they are emitted
// as given.
@Composable
internal fun RtlRow(
    modifier: GlanceModifier = GlanceModifier.fillMaxWidth(),
    vararg slots: @Composable RowScope.() -> Unit,
) {
    // Example: slots (A, B, C) become (C, B, A) on an LTR host; the Row then lays them out left to
    // right, so A still lands at the right edge.
    val ordered = if (hostIsLtr()) slots.reversed() else slots.toList()
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        for (slot in ordered) slot()
    }
}

// Column variant: the horizontal alignment is picked explicitly from the host
// direction: End on an LTR host, Start on an RTL host.
@Composable
internal fun RtlColumn(
    modifier: GlanceModifier = GlanceModifier.fillMaxWidth(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // On an LTR host End is chosen, and End is the right edge there.
    val ltrHost = hostIsLtr()
    Column(
        modifier = modifier,
        horizontalAlignment =
            if (ltrHost) Alignment.End else Alignment.Start,
        content = content,
    )
}

// Prefix every label with a Right-to-Left Mark (U+200F), so a run that starts
// with Latin letters or digits still gets an RTL paragraph direction.
private fun fa(t: String) = "\u200f" + t

/**
 * Every widget string goes through here, so each gets the mark from fa and the same
 * direction-based alignment; it is one line unless maxLines is raised.
 */
@Composable
internal fun Label(
    t: String,
    color: ColorProvider,
    size: Int,
    weight: FontWeight = FontWeight.Normal,
    maxLines: Int = 1,
    modifier: GlanceModifier = GlanceModifier,
) {
    Text(
        text = fa(t),
        modifier = modifier,
        style = TextStyle(
            color = color,
            // sp scales with the phone's font size (accessibility).
            fontSize = size.sp,
            fontWeight = weight,
            // On an LTR host the alignment is pinned in visual terms (Right);
            // on an RTL host Start already resolves to the right edge.
            textAlign = if (hostIsLtr()) TextAlign.Right else TextAlign.Start,
        ),
        maxLines = maxLines,
    )
}

/**
 * The clickable is on the outer Box, so a tap anywhere on the card, including its padding, starts
 * the activity for path.
 */
@Composable
internal fun Card(
    context: Context,
    path: String,
    content: @Composable () -> Unit,
) {
    // Full-size rounded card that opens the given path when tapped.
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(ImageProvider(R.drawable.widget_background))
            .cornerRadius(R.dimen.widget_radius)
            .padding(R.dimen.widget_padding)
            .clickable(actionStartActivity(WidgetData.openIntent(context, path))),
    ) {
        // Content is drawn inside the padding, on top of the rounded background.
        content()
    }
}

/**
 * Passing plain GlanceModifier replaces RtlRow's fillMaxWidth default; when subtitle is null the
 * last two slots emit nothing, leaving only the title and its spacers.
 */
@Composable
internal fun Header(title: String, subtitle: String? = null) {
    // Slots are authored in RTL order and reversed by RtlRow on an LTR host.
    RtlRow(
        GlanceModifier,
        { Spacer(GlanceModifier.defaultWeight()) },
        { Spacer(GlanceModifier.width(6.dp)) },
        { Label(title, color = text, size = 13, weight = FontWeight.Medium) },
        { if (subtitle != null) Spacer(GlanceModifier.width(6.dp)) },
        { if (subtitle != null) Label(subtitle, color = muted, size = 13) },
    )
}

@Composable
internal fun Pill(text: String) {
    // The pill drawable wraps only the label plus 10dp of horizontal and 3dp of vertical padding,
    // so it grows with the text.
    Box(
        modifier = GlanceModifier
            .background(ImageProvider(R.drawable.widget_pill))
            .padding(horizontal = 10.dp, vertical = 3.dp),
    ) {
        Label(text, color = brandText, size = 12, weight = FontWeight.Medium)
    }
}

@Composable
internal fun RoundAction(
    context: Context,
    icon: Int,
    description: String,
    path: String,
) {
    // A fixed 36dp touch target with the 20dp icon centred inside it.
    Box(
        modifier = GlanceModifier
            .size(36.dp)
            .background(ImageProvider(R.drawable.widget_action))
            .clickable(actionStartActivity(WidgetData.openIntent(context, path))),
        contentAlignment = Alignment.Center,
    ) {
        // The tint replaces the icon's own colours with onAction, so any monochrome drawable
        // resource can be passed as icon.
        Image(
            provider = ImageProvider(icon),
            contentDescription = description,
            modifier = GlanceModifier.size(20.dp),
            colorFilter = ColorFilter.tint(onAction),
        )
    }
}

// A small round dot of the given colour, the leading mark of an appointment row.
@Composable
internal fun Dot(color: ColorProvider) {
    Box(modifier = GlanceModifier.size(8.dp).cornerRadius(4.dp).background(color)) {}
}

// Locked / signed-out state.
@Composable
internal fun Locked(context: Context, state: String, large: Boolean) {
    // Only the exact string "locked" selects the shop variant; any other state, including an empty
    // one, gets the sign-in text and the root path.
    val shop = state == "locked"
    Card(context, if (shop) "/shop/" else "/") {
        RtlColumn(GlanceModifier.fillMaxSize()) {
            Header("گلوب")
            // The weighted spacer takes the free height, pushing the message and pill to the
            // bottom of the card.
            Spacer(GlanceModifier.defaultWeight())
            // A large widget uses 14sp and a small one 16sp; maxLines 2 lets the longer message
            // wrap.
            Label(
                if (shop) "نوبت بعدی و برنامهٔ امروز روی صفحهٔ اصلی"
                else "برای دیدن نوبت‌ها وارد شوید",
                color = text,
                size = if (large) 14 else 16,
                weight = FontWeight.Bold,
                maxLines = 2,
            )
            Spacer(GlanceModifier.height(8.dp))
            // The pill text follows the same shop flag as the message and the card's path.
            Pill(if (shop) "با پلن حرفه‌ای" else "ورود به گلوب")
        }
    }
}

// Customer and staff joined into one line, skipping empty values.
internal fun detail(a: WidgetData.Appointment): String =
    listOf(a.customer, a.staff).filter { it.isNotEmpty() }.joinToString(" · ")
