/*
 * Stores the widget's summary JSON and a state string in app preferences, then reads them back as
 * typed values and formats them for display. save writes both keys; load reads them and parses the
 * JSON leniently, so missing or malformed fields become empty strings, zeros or nulls. Until save
 * has run, load returns those empty defaults with state "signed_out". The helpers turn timestamps
 * into Tehran clock times with Persian digits, build a Persian weekday/day/month label, and build
 * a launch intent.
 */
package ir.calrinia.biz.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import ir.calrinia.biz.MainActivity
import ir.calrinia.biz.core.AppPrefs
import ir.calrinia.biz.push.PushNotifications
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

object WidgetData {
    private const val SUMMARY = "widget_summary"
    private const val STATE = "widget_state"

    data class Appointment(
        val id: String,
        val time: String,
        val endTime: String,
        val service: String,
        val customer: String,
        val staff: String
    )

    data class Summary(
        val jalaliDate: String,
        val todayCount: Int,
        val pendingCount: Int,
        val next: Appointment?,
        val upcoming: List<Appointment>,
        /** Stored widget state; "signed_out" when none has been saved. */
        val state: String
    )

    fun save(context: Context, summary: JSONObject?, state: String) {
        AppPrefs.putString(context, SUMMARY, summary?.toString())
        AppPrefs.putString(context, STATE, state)
    }

    fun state(context: Context): String = AppPrefs.getString(context, STATE) ?: "signed_out"

    fun load(context: Context): Summary {
        val state = state(context)
        val raw = AppPrefs.getString(context, SUMMARY)
        // Stored text that is not valid JSON gives a null object here instead of throwing, so
        // every field below falls back to its default.
        val obj = raw?.let { runCatching { JSONObject(it) }.getOrNull() }
        val upcomingJson = obj?.optJSONArray("upcoming")
        // Array entries that are not objects make optJSONObject return null, so appointment
        // returns null and mapNotNull drops them.
        val upcoming = if (upcomingJson != null) (0 until upcomingJson.length()).mapNotNull { i ->
            appointment(upcomingJson.optJSONObject(i))
        } else emptyList()
        return Summary(
            jalaliDate = obj?.optString("jalaliDate") ?: "",
            todayCount = obj?.optInt("todayCount") ?: 0,
            pendingCount = obj?.optInt("pendingCount") ?: 0,
            next = appointment(obj?.optJSONObject("next")),
            upcoming = upcoming,
            state = state
        )
    }

    /**
     * optString returns the text "null" for JSON null values, so the name fields turn that into an
     * empty string. The id is not filtered this way.
     */
    private fun appointment(o: JSONObject?): Appointment? {
        if (o == null) return null
        return Appointment(
            id = o.optString("appointmentId"),
            time = clock(o.optString("startTime")),
            endTime = clock(o.optString("endTime")),
            service = o.optString("serviceName").takeIf { it != "null" }.orEmpty(),
            customer = o.optString("customerFirstName").takeIf { it != "null" }.orEmpty(),
            staff = o.optString("staffName").takeIf { it != "null" }.orEmpty()
        )
    }

    /** "HH:mm" in Asia/Tehran, Persian digits. Empty on unparseable input. */
    fun clock(value: String): String {
        // Full ISO instant (UTC "Z" or offset) -> Tehran wall clock.
        if (value.contains(Regex("(Z|[+-]\\d{2}:?\\d{2})$"))) {
            // The patterns with milliseconds are tried first, then those without; XXX reads a +03:30
            // offset and XX a +0330 one. Either way, an instant at 10:00Z prints as ۱۳:۳۰.
            for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXX",
                    "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ssXX")) {
                val date = runCatching { SimpleDateFormat(pattern, Locale.US).parse(value) }.getOrNull()
                if (date != null) {
                    val out = SimpleDateFormat("HH:mm", Locale.US)
                    out.timeZone = TimeZone.getTimeZone("Asia/Tehran")
                    return persianDigits(out.format(date))
                }
            }
        }
        // Otherwise take the first "HH:mm" after the 'T' as is.
        val match = Regex("""(\d{2}):(\d{2})""").find(value.substringAfter('T', value))
            ?: return ""
        // When there is no 'T', substringAfter returns the whole string, so "14:05:00" becomes
        // ۱۴:۰۵. Input with no two-digit pair returns an empty string.
        return persianDigits("${match.groupValues[1]}:${match.groupValues[2]}")
    }

    fun persianDigits(value: String): String {
        val sb = StringBuilder(value.length)
        // Adding 1728 moves U+0030..U+0039 to U+06F0..U+06F9, the Persian digits. Every other
        // character passes through unchanged.
        for (c in value) sb.append(if (c in '0'..'9') c + 1728 else c)
        return sb.toString()
    }

    private val jalaliMonths = listOf(
        "فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
        "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"
    )
    /**
     * The list starts on Sunday so that Calendar.DAY_OF_WEEK minus one indexes it directly.
     */
    private val weekdays = listOf("یکشنبه", "دوشنبه", "سه\u200cشنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه")

    /** Persian day header, e.g. "سه‌شنبه ۱۲ اردیبهشت". Weekday from the real current day in Tehran. */
    fun dayLabel(jalaliDate: String): String? {
        val parts = jalaliDate.split('-').mapNotNull { it.toIntOrNull() }
        // Only the month is range-checked, because it is used as a list index. The year is ignored
        // and the day is printed as parsed, so month 2 and day 12 give "… ۱۲ اردیبهشت".
        if (parts.size != 3 || parts[1] !in 1..12) return null
        val dow = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"))
            .get(Calendar.DAY_OF_WEEK) // 1=Sunday … 7=Saturday
        return "${weekdays[dow - 1]} ${persianDigits(parts[2].toString())} ${jalaliMonths[parts[1] - 1]}"
    }

    /** Launch intent using the same open action as notifications. */
    fun openIntent(context: Context, path: String): Intent {
        val intent = Intent(context, MainActivity::class.java)
        intent.action = PushNotifications.ACTION_OPEN
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra(PushNotifications.EXTRA_URL, path)
        // Intent.filterEquals compares data, so different paths give intents that are not treated
        // as equal.
        intent.data = Uri.parse("calrinia-widget://open$path")
        return intent
    }
}
