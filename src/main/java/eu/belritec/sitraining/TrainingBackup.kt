/*
 * Serializes five SQLite tables into a versioned JSON archive, and restores an archive by
 * replacing every row in those tables. The tables map sets the columns for each table and the
 * order of the tables. Export walks the tables in that order. Restore deletes them in reverse and
 * inserts them forward, so trainings come before courses, and courses and runners come before
 * results and runner_courses. Restore parses and checks the whole archive, including ids and
 * cross-table references, before it changes the database. The delete and insert steps run inside
 * one transaction.
 */
package eu.belritec.sitraining

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

object TrainingBackup {
    private const val FORMAT = "eu.belritec.sitraining.backup"
    private const val VERSION = 3
    /**
     * The insertion order matters: the column list is both the SELECT list and the cursor index
     * order, and the table order drives deletion and insertion on restore.
     */
    private val tables = linkedMapOf(
        "trainings" to listOf("id", "title", "date", "finished"),
        "courses" to listOf("id", "training_id", "title", "codes"),
        "runners" to listOf("id", "name", "club", "category", "si"),
        "results" to listOf(
            "id", "training_id", "runner_id", "course_id", "seconds", "status",
            "punches", "created", "source", "card_fingerprint", "splits"
        ),
        "runner_courses" to listOf("id", "training_id", "runner_id", "course_id")
    )

    fun export(database: SQLiteDatabase): String {
        val root = JSONObject()
        root.put("format", FORMAT)
        root.put("version", VERSION)
        root.put("created_utc_ms", System.currentTimeMillis())
        val data = JSONObject()
        tables.forEach { (table, columns) ->
            val rows = JSONArray()
            // Because columns are selected by name in list order, cursor index i matches
            // columns[i]. ORDER BY id makes repeated exports of the same data identical apart from
            // the timestamp.
            database.rawQuery("SELECT ${columns.joinToString(",")} FROM $table ORDER BY id", null).use { cursor ->
                while (cursor.moveToNext()) {
                    val row = JSONObject()
                    columns.forEachIndexed { index, column ->
                        row.put(column, when (cursor.getType(index)) {
                            Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                            Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                            Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                            Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
                            else -> error("Unsupported archive field: $column")
                        })
                    }
                    rows.put(row)
                }
            }
            data.put(table, rows)
        }
        root.put("data", data)
        // Pretty-printed with two-space indentation.
        return root.toString(2)
    }

    fun restore(database: SQLiteDatabase, json: String) {
        // The length is counted in characters and checked before parsing.
        require(json.length <= 25_000_000) { "Архивът е твърде голям (лимит 25 MB)." }
        val root = JSONObject(json)
        val version = root.optInt("version")
        // Only versions 1 through 3 are accepted. A missing version reads as 0 through optInt and
        // is rejected.
        require(root.optString("format") == FORMAT && version in 1..VERSION) { "Това не е съвместим архив на SI Training." }
        val data = root.getJSONObject("data")
        val arrays = tables.keys.associateWith { table ->
            if (version == 1 && table == "runner_courses") JSONArray() else data.getJSONArray(table)
        }
        val rows = tables.mapValues { (table, columns) ->
            val array = arrays.getValue(table)
            require(array.length() <= 250_000) { "Твърде много записи в $table." }
            List(array.length()) { index -> array.getJSONObject(index).also { row ->
                columns.forEach { column ->
                    // Archives older than version 3 have no trainings.finished field.
                    require((table == "trainings" && column == "finished" && version < 3) || row.has(column)) { "Липсва $table.$column" }
                }
                // Every row needs a positive numeric id. The key sets below rely on this.
                require(row.getLong("id") > 0) { "Невалиден ID в $table" }
            } }
        }
        val trainingIds = rows.getValue("trainings").map { it.getLong("id") }.toSet()
        val courses = rows.getValue("courses")
        val courseIds = courses.map { it.getLong("id") }.toSet()
        val runnerIds = rows.getValue("runners").map { it.getLong("id") }.toSet()
        require(courses.all { it.getLong("training_id") in trainingIds }) { "Маршрут без тренировка." }
        val assignments = rows.getValue("runner_courses")
        val assignmentPairs = assignments.map { it.getLong("training_id") to it.getLong("runner_id") }
        // A runner may have at most one course per training. For example, two rows with training 4
        // and runner 9 give a set of size 1 against a list of size 2.
        require(assignmentPairs.toSet().size == assignments.size) { "Повтарящо се назначение на маршрут." }
        // The assigned course must belong to the same training, not merely exist.
        require(assignments.all { it.getLong("runner_id") in runnerIds && it.getLong("training_id") in trainingIds && courses.any { course -> course.getLong("id") == it.getLong("course_id") && course.getLong("training_id") == it.getLong("training_id") } }) { "Зададен маршрут извън тренировката или неизвестен участник." }
        rows.getValue("results").forEach {
            require(
                it.getLong("training_id") in trainingIds &&
                        it.getLong("runner_id") in runnerIds &&
                        it.getLong("course_id") in courseIds &&
                        courses.any { course -> course.getLong("id") == it.getLong("course_id") && course.getLong("training_id") == it.getLong("training_id") }
            ) { "Резултат с невалидна връзка към тренировка, състезател или маршрут." }
        }
        database.beginTransaction()
        try {
            // Reversing the table order removes referencing rows before the rows they point to.
            tables.keys.reversed().forEach { database.delete(it, null, null) }
            tables.forEach { (table, columns) ->
                rows.getValue(table).forEach { row ->
                    val values = ContentValues()
                    columns.forEach { column ->
                        when {
                            // Trainings from archives older than version 3 are restored as not
                            // finished.
                            table == "trainings" && column == "finished" && version < 3 -> values.put(column, 0)
                            row.isNull(column) -> values.putNull(column)
                            // Ids, foreign keys and created are stored as Long, and seconds and
                            // finished as Int. Every other column, such as si, punches or splits,
                            // is stored as a string.
                            column == "id" || column.endsWith("_id") || column == "created" -> values.put(column, row.getLong(column))
                            column in setOf("seconds", "finished") -> values.put(column, row.getInt(column))
                            else -> values.put(column, row.getString(column))
                        }
                    }
                    // Any insert failure throws before setTransactionSuccessful, so endTransaction
                    // rolls back the deletes as well and the old data remains.
                    database.insertOrThrow(table, null, values)
                }
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }
}
