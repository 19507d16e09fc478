/*
 * The app's JSON client for its own API, on HttpURLConnection. request sends the body (if any)
 * with the given headers and never throws: a network failure gives status 0. The server wraps
 * every reply in an envelope, {"data": ...} on success and {"error": {"code", "message"}} on
 * failure, which Response reads as data and errorCode.
 */
package ir.calrinia.biz.core

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object Http {
    class Response(val status: Int, val body: JSONObject?) {
        val ok get() = status in 200..299
        val data: JSONObject? get() = body?.optJSONObject("data")
        val errorCode: String? get() = body?.optJSONObject("error")?.optString("code")?.takeIf { it.isNotEmpty() }
    }

    fun request(method: String, url: String, headers: Map<String, String>, body: JSONObject?): Response = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Accept", "application/json")
            headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = conn.responseCode
            // A reply that is not JSON leaves body null; the status still counts.
            val text = (if (status >= 400) conn.errorStream else conn.inputStream)?.bufferedReader()?.use { it.readText() }
            Response(status, text?.let { runCatching { JSONObject(it) }.getOrNull() })
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        Response(0, null)
    }
}
