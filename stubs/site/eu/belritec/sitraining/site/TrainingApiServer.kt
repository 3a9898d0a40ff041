// A stand-in for the site's training API (training_api.php, CloudApi.BASE), used in tests and the start
// example: plain HTTP on 127.0.0.1, kept in memory, the ten actions of shared/design/training-api.md.
// It logs in the one user given at start, hands out tokens, stores events, courses, participants and
// results with real ids and revisions, honours mobile_op_key and read_id, and computes each result's
// status and score the way the app does. Point the app at it with -Dsitraining.api.url=<url>.
package eu.belritec.sitraining.site

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.UUID

class TrainingApiServer(private val user: String, private val password: String) {
    /** The site account's id; derived from the user name, so two accounts get two ids. */
    private val userId: Long = (user.trim().lowercase().hashCode().toLong() and 0x7fffffffL) % 1_000_000L + 1L
    private var server: HttpServer? = null
    private val tokens = HashSet<String>()
    private var lastId = 0L
    private val events = LinkedHashMap<Long, JSONObject>()
    private val courses = LinkedHashMap<Long, JSONObject>()
    private val participants = LinkedHashMap<Long, JSONObject>()
    private val results = LinkedHashMap<Long, JSONObject>()
    private val opKeys = HashMap<String, Long>()
    private val readIds = HashSet<String>()

    val url: String get() = "http://127.0.0.1:${server!!.address.port}/training_api.php"

    fun start(port: Int = 0): TrainingApiServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/training_api.php") { exchange -> handle(exchange) }
            start()
        }
        return this
    }

    fun stop() { server?.stop(0); server = null }

    private class Refused(val code: Int, message: String) : Exception(message)

    private fun handle(exchange: HttpExchange) {
        val (code, reply) = try {
            val query = (exchange.requestURI.rawQuery ?: "").split("&").mapNotNull {
                it.split("=", limit = 2).takeIf { p -> p.size == 2 }?.let { p -> p[0] to p[1] }
            }.toMap()
            val body = exchange.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = if (body.isBlank()) JSONObject() else JSONObject(body)
            synchronized(this) { 200 to act(query["action"].orEmpty(), query["event_id"]?.toLongOrNull() ?: 0L, json, exchange) }
        } catch (e: Refused) {
            e.code to JSONObject().put("ok", false).put("error", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("ok", false).put("error", "Bad request: ${e.message}")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun act(action: String, queryEventId: Long, body: JSONObject, exchange: HttpExchange): JSONObject {
        val ok = JSONObject().put("ok", true)
        if (action == "login") {
            if (!body.optString("email").trim().equals(user.trim(), ignoreCase = true) || body.optString("password") != password) {
                throw Refused(401, "Wrong user or password")
            }
            val token = UUID.randomUUID().toString().also { tokens.add(it) }
            return ok.put("user_id", userId).put("token", token)
        }
        val token = exchange.requestHeaders.getFirst("X-SI-Training-Token")
            ?: exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || token !in tokens) throw Refused(401, "Login required")
        return when (action) {
            "logout" -> { tokens.remove(token); ok }
            "events" -> ok.put("events", JSONArray(events.values.map(::copy)))
            "snapshot" -> {
                val event = event(queryEventId)
                ok.put("event", copy(event))
                    .put("courses", JSONArray(courses.values.filter { it.getLong("event_id") == queryEventId }.map(::copy)))
                    .put("participants", JSONArray(participants.values.filter { it.getLong("event_id") == queryEventId }.map(::copy)))
                    .put("results", JSONArray(results.values.filter { it.getLong("event_id") == queryEventId }.map(::copy)))
            }
            "event_save" -> {
                val row = save(events, "event_save", body, body.optLong("event_id", 0L)) { event(it) }
                row.put("name", body.optString("name")).put("training_date", body.optString("training_date"))
                    .put("location", body.optString("location"))
                ok.put("event_id", row.getLong("id"))
            }
            "course_save" -> {
                event(body.getLong("event_id"))
                val row = save(courses, "course_save", body, body.optLong("id", 0L)) { find(courses, it, "course") }
                val points = body.optJSONObject("score_points") ?: JSONObject(body.optString("score_points").ifBlank { "{}" })
                val limit = body.optString("score_limit_min").trim()
                row.put("event_id", body.getLong("event_id")).put("name", body.optString("name"))
                    .put("controls", body.optString("controls")).put("format", body.optString("format", "classic"))
                    .put("score_points_json", points.toString())
                    .put("score_limit_seconds", if (limit.isEmpty()) JSONObject.NULL else limit.toInt() * 60)
                    .put("score_penalty_per_min", body.optInt("score_penalty_per_min", 0))
                ok.put("course_id", row.getLong("id"))
            }
            "participant_save" -> {
                event(body.getLong("event_id"))
                val row = save(participants, "participant_save", body, body.optLong("id", 0L)) { find(participants, it, "participant") }
                val si = body.optString("si_number").trim()
                row.put("event_id", body.getLong("event_id")).put("full_name", body.optString("full_name"))
                    .put("club", body.optString("club")).put("si_number", if (si.isEmpty()) JSONObject.NULL else si)
                    .put("course_id", body.optLong("course_id", 0L))
                ok.put("participant_id", row.getLong("id"))
            }
            "course_delete" -> {
                courses.remove(body.getLong("id")); ok
            }
            "participant_delete" -> {
                val id = body.getLong("id")
                if (results.values.any { it.getLong("participant_id") == id }) throw Refused(409, "The participant has results")
                participants.remove(id); ok
            }
            "result_add" -> { addResult(body); ok }
            else -> throw Refused(400, "Unknown action")
        }
    }

    private fun copy(row: JSONObject): JSONObject = JSONObject(row.toString()).apply { remove("event_id") }

    private fun event(id: Long): JSONObject = events[id] ?: throw Refused(404, "Unknown event $id")

    private fun find(rows: Map<Long, JSONObject>, id: Long, what: String): JSONObject = rows[id] ?: throw Refused(404, "Unknown $what $id")

    /**
     * A create with a known mobile_op_key returns the row it made before; an update bumps the
     * revision whatever revision the phone sent (the phone wins).
     */
    private fun save(rows: MutableMap<Long, JSONObject>, action: String, body: JSONObject, id: Long, existing: (Long) -> JSONObject): JSONObject {
        if (id > 0L) return existing(id).also { it.put("revision", it.getLong("revision") + 1) }
        val key = body.optString("mobile_op_key").takeIf { it.isNotBlank() }?.let { "$action:$it" }
        key?.let(opKeys::get)?.let { return rows.getValue(it) }
        val row = JSONObject().put("id", ++lastId).put("revision", 1L)
        rows[lastId] = row
        key?.let { opKeys[it] = lastId }
        return row
    }

    private fun addResult(body: JSONObject) {
        val eventId = body.getLong("event_id")
        event(eventId)
        val readId = body.optString("read_id")
        if (readId.isNotBlank() && !readIds.add(readId)) return
        val course = courses[body.optLong("course_id")]?.takeIf { it.getLong("event_id") == eventId }
        val codes = (body.optJSONArray("punches") ?: JSONArray()).let { p -> (0 until p.length()).mapNotNull { p.optJSONObject(it)?.optInt("code") } }
        val expected = course?.optString("controls").orEmpty().split(Regex("[,;\\s–—-]+")).mapNotNull { it.toIntOrNull() }
        val elapsed = body.optLong("elapsed_ms", 0L)
        val override = body.optString("status_override")
        val row = JSONObject().put("id", ++lastId).put("event_id", eventId)
            .put("participant_id", body.optLong("participant_id")).put("course_id", body.optLong("course_id"))
            .put("si_number", body.optString("si_number")).put("elapsed_ms", elapsed)
            .put("start_time", body.optString("start_time")).put("finish_time", body.optString("finish_time"))
            .put("splits_json", (body.optJSONArray("splits") ?: JSONArray()).toString())
            .put("score_raw", JSONObject.NULL).put("score_penalty", JSONObject.NULL).put("score_total", JSONObject.NULL)
        if (override.isNotBlank()) row.put("status", override)
        else if (course?.optString("format") == "score") {
            val weights = JSONObject(course.optString("score_points_json", "{}"))
            val raw = codes.toSet().intersect(expected.toSet()).sumOf { weights.optInt(it.toString(), 1) }
            val limit = if (course.isNull("score_limit_seconds")) null else course.optLong("score_limit_seconds")
            val over = if (limit == null) 0L else maxOf(0L, elapsed - limit * 1000L)
            val penalty = minOf(raw.toLong(), (over + 59_999L) / 60_000L * course.optInt("score_penalty_per_min")).toInt()
            row.put("status", "OK").put("score_raw", raw).put("score_penalty", penalty).put("score_total", raw - penalty)
        } else {
            var index = 0
            for (code in codes) if (index < expected.size && code == expected[index]) index++
            row.put("status", if (index == expected.size) "OK" else "MP")
        }
        results[lastId] = row
    }
}

/** Starts the stand-in on its own: `user password [port]`; it serves until the process ends. */
fun main(args: Array<String>) {
    require(args.size >= 2) { "usage: TrainingApiServer <user> <password> [port]" }
    val server = TrainingApiServer(args[0], args[1]).start(args.getOrNull(2)?.toInt() ?: 0)
    println("SI Training site stand-in for user ${args[0]}: ${server.url}")
}
