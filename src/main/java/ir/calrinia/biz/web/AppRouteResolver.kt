package ir.calrinia.biz.web

import org.json.JSONObject

/**
 * Maps a request path to a route file using rules parsed from a JSON document
 * of the form `{ "routes": [ { "template": "...", "target": "..." } ] }`.
 *
 * Each rule's `template` segments are matched against the request's
 * directory segments; a segment starting with `[` matches any single segment
 * and a segment starting with `[...` matches the rest. The request maps to
 * `/<target...>/<rest...>`, where `rest` is whatever followed the matched
 * prefix. Resolution preserves the requested file name, so a file extension is
 * never swallowed by `[...param]`. Unparseable JSON yields no rules.
 */
class AppRouteResolver(json: String) {

    private data class Rule(val template: List<String>, val target: List<String>)

    private val rules: List<Rule> = try {
        val arr = JSONObject(json).getJSONArray("routes")
        (0 until arr.length()).map { i ->
            val r = arr.getJSONObject(i)
            Rule(
                template = split(r.getString("template")),
                target = split(r.getString("target")),
            )
        }
    } catch (_: Throwable) {
        emptyList()
    }

    /** Returns the rewritten path (starting with `/`), or null if no rule fits. */
    fun resolve(path: String): String? {
        val raw = split(path)
        // A trailing segment with a dot is a file (kept as is); a bare
        // directory path gets a trailing slash.
        val ext = if (raw.lastOrNull()?.contains('.') == true) raw.last() else null
        val parts = if (ext != null) raw.dropLast(1) else raw
        for (rule in rules) {
            val idx = match(rule.template, parts) ?: continue
            val dest = rule.target + parts.drop(idx) + listOfNotNull(ext)
            return "/" + dest.joinToString("/") + if (ext == null) "/" else ""
        }
        return null
    }

    /** Number of leading segments of [parts] consumed by [template], or null if it doesn't match. */
    private fun match(template: List<String>, parts: List<String>): Int? {
        var i = 0
        for (seg in template) {
            // A catch-all needs at least one remaining segment and consumes all of them.
            if (seg.startsWith("[...")) return if (parts.size > i) parts.size else null
            val token = parts.getOrNull(i) ?: return null
            if (seg.startsWith("[")) { i++; continue }
            if (seg != token) return null
            i++
        }
        return i
    }

    private companion object {
        fun split(path: String): List<String> =
            path.substringBefore('?').split('/').filter { it.isNotEmpty() }
    }
}
