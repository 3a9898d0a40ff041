/*
 * Packs one training's courses and runner assignments into a versioned JSON object and writes such
 * an object back as a new training. snapshot reads from TrainingDb, while validate checks format,
 * version, sizes, ids and SI numbers. description and import both call validate first. import runs
 * inside one database transaction. Course ids in the JSON only link runners to courses, and import
 * replaces them with newly inserted row ids. Results are not part of the format.
 */
package eu.belritec.sitraining

import android.content.ContentValues
import org.json.JSONArray
import org.json.JSONObject

object TeamTrainingTransfer {
    /**
     * Throws IllegalStateException via error() when no training has this id; only runners with a
     * course assignment in this training are exported, each carrying that course's id.
     */
    fun snapshot(db: TrainingDb, trainingId: Long): JSONObject {
        val training = db.trainings().firstOrNull { it.id == trainingId } ?: error("Няма избрана тренировка")
        val courses = db.courses(trainingId)
        val courseForRunner = db.runnerCourses(trainingId)
        val runners = db.runners().filter { courseForRunner.containsKey(it.id) }
        return JSONObject()
            .put("format", "eu.belritec.sitraining.team_training")
            .put("version", 1)
            .put("title", training.title)
            .put("date", training.date)
            .put("origin_training_id", training.id)
            .put("courses", JSONArray().apply {
                courses.forEach {
                    put(JSONObject().put("id", it.id).put("title", it.title).put("codes", it.codes))
                }
            })
            .put("runners", JSONArray().apply {
                runners.forEach { runner ->
                    put(JSONObject()
                        .put("name", runner.name)
                        .put("club", runner.club)
                        .put("category", runner.category)
                        .put("si", runner.si)
                        .put("course_id", courseForRunner[runner.id]))
                }
            })
    }

    /**
     * Validation runs first, so a malformed object throws instead of being summarised.
     */
    fun description(data: JSONObject): String {
        validate(data)
        return "${data.getString("title")} (${data.getString("date")}) · " +
            "${data.getJSONArray("courses").length()} маршрута · " +
            "${data.getJSONArray("runners").length()} участници"
    }

    /**
     * Each require throws IllegalArgumentException with a user-facing message; missing keys make
     * the get calls throw JSONException instead. Zero courses fails, while zero runners passes.
     */
    fun validate(data: JSONObject) {
        require(data.optString("format") == "eu.belritec.sitraining.team_training" &&
            data.optInt("version") == 1) { "Неподдържана тренировка" }
        require(data.getString("title").isNotBlank() && data.getString("title").length <= 200) { "Невалидно име" }
        require(data.getString("date").matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) { "Невалидна дата" }
        val courses = data.getJSONArray("courses")
        val runners = data.getJSONArray("runners")
        require(courses.length() in 1..200 && runners.length() <= 3000) {
            "Невалиден размер на тренировката"
        }
        val courseIds = mutableSetOf<Long>()
        for (i in 0 until courses.length()) {
            val course = courses.getJSONObject(i)
            // Ids must be positive and distinct because runners refer to courses by them; add
            // returns false on a repeat, so ids 3, 5, 3 fail at the third.
            require(course.getLong("id") > 0 && courseIds.add(course.getLong("id"))) { "Повтарящ се маршрут" }
            require(course.getString("title").isNotBlank() && course.getString("title").length <= 200 &&
                ResultLogic.parseCourseCodes(course.getString("codes")) != null) { "Невалиден маршрут" }
        }
        val sis = mutableSetOf<String>()
        for (i in 0 until runners.length()) {
            val runner = runners.getJSONObject(i)
            val si = runner.getString("si")
            // An SI is up to twelve digits; an empty SI may repeat across runners, but a non-empty
            // one must be unique within the file.
            require(runner.getLong("course_id") in courseIds &&
                runner.getString("name").isNotBlank() &&
                runner.getString("name").length <= 200 &&
                si.matches(Regex("[0-9]{0,12}")) &&
                (si.isEmpty() || sis.add(si))) { "Невалиден участник или SI номер" }
        }
    }

    /**
     * Rejects the import with no changes if a training with the same title and date exists or any
     * non-blank SI is already stored; otherwise inserts the training, courses, runners and links.
     */
    fun import(db: TrainingDb, data: JSONObject): String {
        validate(data)
        val writable = db.writableDatabase
        writable.beginTransaction()
        try {
            val title = data.getString("title")
            val date = data.getString("date")
            writable.rawQuery(
                "SELECT 1 FROM trainings WHERE title=? AND date=? LIMIT 1",
                arrayOf(title, date)
            ).use { if (it.moveToFirst()) throw IllegalArgumentException("Тази тренировка вече съществува. Няма промени.") }
            // All SIs are checked before the first insert, so a clash is reported before any row
            // is written.
            val phoneSis = mutableSetOf<String>()
            writable.rawQuery("SELECT si FROM runners WHERE si<>''", null).use {
                while (it.moveToNext()) phoneSis.add(it.getString(0))
            }
            val runners = data.getJSONArray("runners")
            for (i in 0 until runners.length()) {
                val si = runners.getJSONObject(i).getString("si")
                require(si.isBlank() || si !in phoneSis) {
                    "SI карта $si вече е регистрирана на телефона. Няма промени."
                }
            }
            val trainingId = writable.insertOrThrow("trainings", null, ContentValues().apply {
                put("title", title); put("date", date)
            })
            val courseIds = mutableMapOf<Long, Long>()
            val courses = data.getJSONArray("courses")
            for (i in 0 until courses.length()) {
                val course = courses.getJSONObject(i)
                val id = writable.insertOrThrow("courses", null, ContentValues().apply {
                    put("training_id", trainingId)
                    put("title", course.getString("title"))
                    put("codes", course.getString("codes"))
                })
                // Maps file course id to new row id; getValue below cannot miss, because validate
                // required every runner's course_id to be a listed course.
                courseIds.put(course.getLong("id"), id)
            }
            for (i in 0 until runners.length()) {
                val runner = runners.getJSONObject(i)
                val runnerId = writable.insertOrThrow("runners", null, ContentValues().apply {
                    put("name", runner.getString("name"))
                    put("club", runner.getString("club"))
                    put("category", runner.getString("category"))
                    put("si", runner.getString("si"))
                })
                writable.insertOrThrow("runner_courses", null, ContentValues().apply {
                    put("training_id", trainingId)
                    put("runner_id", runnerId)
                    put("course_id", courseIds.getValue(runner.getLong("course_id")))
                })
            }
            // Without this call, endTransaction in finally rolls back, so any exception, including
            // the duplicate checks, discards all inserts.
            writable.setTransactionSuccessful()
            return "✅ Добавена е тренировката: $title. Резултати не са прехвърлени."
        } finally {
            writable.endTransaction()
        }
    }
}
