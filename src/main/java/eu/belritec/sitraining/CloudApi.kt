/*
 * Wraps calls to one action-based JSON endpoint. Both get and post go through send, which builds
 * the URL from the action name and adds the token headers when authentication is requested. It
 * returns the parsed JSON only when the status is 2xx and the body has "ok": true. Any other
 * outcome throws CloudHttpException with the status and the server's "error" text. The token
 * supplier is called again on each authenticated request.
 */
package eu.belritec.sitraining

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Тънък HTTP слой над action-endpoints на training_api. */
class CloudApi(private val token: () -> String?) {
    companion object { const val BASE = "https://sync.example/training_api.php" }

    fun get(action: String, eventId: Long = 0L): JSONObject {
        // An eventId of zero or below adds nothing to the query, while 42 adds "&event_id=42".
        val extra = if (eventId > 0) "&event_id=$eventId" else ""
        return send("GET", action, extra, null, authenticate = true)
    }

    fun post(action: String, body: JSONObject = JSONObject(), authenticate: Boolean = true): JSONObject =
        send("POST", action, "", body, authenticate)

    private fun send(method: String, action: String, extraQuery: String, body: JSONObject?, authenticate: Boolean): JSONObject {
        // Only lowercase letters and underscores pass, so the action can go into the query string
        // unescaped; anything else throws IllegalArgumentException.
        require(action.matches(Regex("[a-z_]+")))
        // The system property "sitraining.api.url" points the app at another server (a local one in tests).
        val url = URL("${System.getProperty("sitraining.api.url") ?: BASE}?action=$action$extraQuery")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            requestMethod = method
            connectTimeout = 12_000
            readTimeout = 16_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-SI-Training-Client", "android")
            if (authenticate) {
                // A missing token fails before any network traffic, with the same exception type
                // and a 401 code, as if the server had refused.
                val token = token() ?: throw CloudHttpException(401, "Необходим е вход.")
                setRequestProperty("X-SI-Training-Token", token)
                setRequestProperty("Authorization", "Bearer $token")
            }
        }
        try {
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // The error stream may be null, and then the text below is empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An empty or non-JSON body becomes an empty object, so the "ok" check below fails for
            // it even on a 2xx status.
            val json = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            if (code !in 200..299 || !json.optBoolean("ok", false)) {
                // A blank error text falls back to the status, so a 200 response without "ok"
                // gives "HTTP 200".
                throw CloudHttpException(code, json.optString("error").ifBlank { "HTTP $code" })
            }
            return json
        } finally {
            // The connection is released on both success and exception.
            conn.disconnect()
        }
    }
}
