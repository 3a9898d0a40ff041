/*
 * Turns JSON objects into CloudEvent lists and a CloudSnapshot holding the event, courses,
 * participants and results. Parsing is lenient: array entries that are not objects are skipped,
 * and missing fields become zero or empty strings. Nested JSON text for score weights and splits
 * falls back to empty collections when malformed. Courses and participants are read first so that
 * each result can look up its names by id.
 */
package eu.belritec.sitraining

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keys that are not integers are dropped and non-numeric values become 1, so
 * {"31":2,"x":5,"32":"a"} gives {31=2, 32=1}; any parse failure gives an empty map.
 */
private fun cloudScoreWeights(raw: String): Map<Int, Int> = try {
    with(JSONObject(raw)) {
        keys()
            .asSequence()
            .mapNotNull { key -> key.toIntOrNull()?.let { it to optInt(key, 1) } }
            .toMap()
    }
} catch (e: Throwable) {
    emptyMap()
}

/**
 * Missing or non-numeric values read as 0, so absent ids become 0.
 */
fun JSONObject.longOrZero(key: String): Long = optLong(key, 0L)

/**
 * Returns an empty list when "events" is absent.
 */
fun cloudEvents(json: JSONObject): List<CloudEvent> {
    val array = json.optJSONArray("events") ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        array.optJSONObject(index)?.let {
            CloudEvent(
                id = it.longOrZero("id"),
                name = it.optString("name"),
                date = it.optString("training_date"),
                location = it.optString("location"),
                revision = it.longOrZero("revision")
            )
        }
    }
}

/**
 * A malformed splits string yields an empty list instead of failing the whole result.
 */
private fun parseCloudSplits(text: String): List<ReadoutSplit> = try {
    JSONArray(text).let { arr ->
        (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { split ->
                ReadoutSplit(split.optString("code"), split.optLong("elapsed_ms"), split.optLong("leg_ms"))
            }
        }
    }
} catch (e: Throwable) { emptyList() }

fun cloudSnapshot(json: JSONObject): CloudSnapshot {
    // getJSONObject throws when "event" is missing or not an object, which aborts the whole
    // snapshot.
    val eventJson = json.getJSONObject("event")
    val event = CloudEvent(
        id = eventJson.longOrZero("id"),
        name = eventJson.optString("name"),
        date = eventJson.optString("training_date"),
        location = eventJson.optString("location"),
        revision = eventJson.longOrZero("revision")
    )
    // Absent arrays become an empty JSONArray, so each loop simply yields an empty list.
    val coursesJson = json.optJSONArray("courses") ?: JSONArray()
    // A null or missing score limit stays null, and a limit of zero or below also becomes null.
    val courses = (0 until coursesJson.length()).mapNotNull { index ->
        coursesJson.optJSONObject(index)?.let { c ->
            CloudCourse(
                id = c.longOrZero("id"),
                name = c.optString("name"),
                controls = c.optString("controls"),
                revision = c.longOrZero("revision"),
                format = c.optString("format", "classic"),
                scorePoints = cloudScoreWeights(c.optString("score_points_json", "{}")),
                scoreLimitSeconds = if (c.isNull("score_limit_seconds"))
                    null else c.optInt("score_limit_seconds", 0).takeIf { it > 0 },
                scorePenaltyPerMin = c.optInt("score_penalty_per_min", 0)
            )
        }
    }
    val participantsJson = json.optJSONArray("participants") ?: JSONArray()
    val participants = (0 until participantsJson.length()).mapNotNull { index ->
        participantsJson.optJSONObject(index)?.let {
            // A JSON null si_number reaches displaySiNumber as Kotlin null rather than as text.
            CloudParticipant(
                id = it.longOrZero("id"),
                name = it.optString("full_name"),
                club = it.optString("club"),
                si = displaySiNumber(if (it.isNull("si_number")) null else it.optString("si_number")),
                courseId = it.longOrZero("course_id"),
                revision = it.longOrZero("revision")
            )
        }
    }
    // With duplicate ids, the last entry wins.
    val participantMap = participants.associateBy { it.id }
    val courseMap = courses.associateBy { it.id }
    val resultsJson = json.optJSONArray("results") ?: JSONArray()
    val results = (0 until resultsJson.length()).mapNotNull { index ->
        resultsJson.optJSONObject(index)?.let {
            val participantId = it.longOrZero("participant_id")
            val courseId = it.longOrZero("course_id")
            // Unknown participant or course ids fall back to the raw si_number and "—"; score
            // fields keep JSON null as null.
            CloudResult(
                id = it.longOrZero("id"),
                name = participantMap[participantId]?.name ?: it.optString("si_number"),
                course = courseMap[courseId]?.name ?: "—",
                status = it.optString("status"),
                durationMs = it.longOrZero("elapsed_ms"),
                courseId = courseId,
                scoreRaw = if (it.isNull("score_raw")) null else it.optInt("score_raw"),
                scorePenalty = if (it.isNull("score_penalty")) null else it.optInt("score_penalty"),
                scoreTotal = if (it.isNull("score_total")) null else it.optInt("score_total"),
                participantId = participantId,
                startIso = it.optString("start_time"),
                finishIso = it.optString("finish_time"),
                siRaw = it.optString("si_number"),
                splits = parseCloudSplits(it.optString("splits_json", "[]"))
            )
        }
    }
    return CloudSnapshot(event, courses, participants, results)
}
