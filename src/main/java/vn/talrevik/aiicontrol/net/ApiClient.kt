package vn.talrevik.aiicontrol.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * JSON over HTTP to the family's control server. After pairing every call carries
 * `Authorization: Bearer <token>`. A non-2xx answer is raised as [HttpError] with its status.
 */
class ApiClient(private val server: String, private val token: String?) {

    class HttpError(val status: Int, body: String) : IOException("HTTP $status: $body")

    data class Pairing(val token: String, val deviceId: String, val childName: String)

    data class Request(val id: String, val status: String)

    fun pair(code: String): Pairing {
        val o = call("POST", "/api/pair", JSONObject().put("code", code))
        return Pairing(o.getString("token"), o.getString("deviceId"), o.optString("childName", ""))
    }

    /** The policy as the server's JSON text; [usedMinutes] is today's foreground use, when known. */
    fun policy(usedMinutes: Int?): String =
        send("GET", "/api/policy" + (usedMinutes?.let { "?usedMinutes=$it" } ?: ""), null)

    fun createRequest(kind: String, minutes: Int, note: String? = null): Request {
        val body = JSONObject().put("kind", kind).put("minutes", minutes).put("note", note ?: JSONObject.NULL)
        return request(call("POST", "/api/requests", body))
    }

    fun getRequest(id: String): Request = request(call("GET", "/api/requests/$id", null))

    private fun request(o: JSONObject) = Request(o.getString("id"), o.getString("status"))

    private fun call(method: String, path: String, body: JSONObject?) = JSONObject(send(method, path, body))

    private fun send(method: String, path: String, body: JSONObject?): String {
        val conn = URL(server.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.setRequestProperty("Accept", "application/json")
            token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) throw HttpError(status, text)
            return text
        } finally {
            conn.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
    }
}
