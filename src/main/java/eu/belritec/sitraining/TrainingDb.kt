/*
 * Stores orienteering training data in SQLite: trainings, their courses, runners, per-training
 * course assignments for runners, and timed results, including card readouts. The checked add and
 * update methods first normalize input through RegistrationLogic or ResultLogic. They then open a
 * transaction, verify that referenced rows exist and that the SI number is not taken, and only
 * then write. An early return inside such a transaction skips setTransactionSuccessful, so
 * endTransaction rolls everything back. The delete methods either refuse when results exist or
 * remove dependent rows first. The list readers map cursor rows to Training, Course, Runner and
 * Result in the column order of their SELECT.
 */
package eu.belritec.sitraining

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONException

/**
 * SQLiteOpenHelper for schema version 4 of si_training.db; readableDatabase and writableDatabase
 * from the helper are the only shared state, and every method below reaches the database through
 * them.
 */
class TrainingDb(context: Context) : SQLiteOpenHelper(context, "si_training.db", null, 4) {
    override fun onCreate(db: SQLiteDatabase) {
        // finished is stored as 0 or 1 and read back as a Boolean in trainings().
        db.execSQL("CREATE TABLE trainings(id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT NOT NULL,date TEXT NOT NULL,finished INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE courses(id INTEGER PRIMARY KEY AUTOINCREMENT,training_id INTEGER NOT NULL,title TEXT NOT NULL,codes TEXT NOT NULL)")
        db.execSQL("CREATE TABLE runners(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,club TEXT NOT NULL,category TEXT NOT NULL,si TEXT NOT NULL)")
        // source, card_fingerprint and splits have defaults or allow NULL, so manual results from
        // addResult can omit them.
        db.execSQL("CREATE TABLE results(id INTEGER PRIMARY KEY AUTOINCREMENT,training_id INTEGER NOT NULL,runner_id INTEGER NOT NULL,course_id INTEGER NOT NULL,seconds INTEGER NOT NULL,status TEXT NOT NULL,punches TEXT NOT NULL,created INTEGER NOT NULL,source TEXT NOT NULL DEFAULT 'manual',card_fingerprint TEXT,splits TEXT NOT NULL DEFAULT '')")
        // The index is partial: rows with a NULL fingerprint (manual results) are never
        // restricted, while a second readout with the same fingerprint in the same training
        // violates it, which addBleResult absorbs through CONFLICT_IGNORE.
        db.execSQL("CREATE UNIQUE INDEX idx_readout_per_training ON results(training_id,card_fingerprint) WHERE card_fingerprint IS NOT NULL")
        // Shared with onUpgrade so that fresh installs and upgraded databases end up with the same
        // runner_courses table.
        createRunnerRoutes(db)
    }
    private fun createRunnerRoutes(db: SQLiteDatabase) {
        // UNIQUE(training_id,runner_id) allows one course per runner per training; assignRoute's
        // CONFLICT_REPLACE depends on this constraint to turn a second assignment into a
        // replacement.
        db.execSQL("""CREATE TABLE IF NOT EXISTS runner_courses(
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            training_id INTEGER NOT NULL,
            runner_id INTEGER NOT NULL,
            course_id INTEGER NOT NULL,
            UNIQUE(training_id,runner_id)
        )""")
    }
    /**
     * Each block runs for every older version, so the steps accumulate: from version 1 all three
     * run in order, while from version 3 only the finished column is added.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE results ADD COLUMN source TEXT NOT NULL DEFAULT 'manual'")
            db.execSQL("ALTER TABLE results ADD COLUMN card_fingerprint TEXT")
            db.execSQL("ALTER TABLE results ADD COLUMN splits TEXT NOT NULL DEFAULT ''")
            db.execSQL("CREATE UNIQUE INDEX idx_readout_per_training ON results(training_id,card_fingerprint) WHERE card_fingerprint IS NOT NULL")
        }
        if (oldVersion < 3) createRunnerRoutes(db)
        if (oldVersion < 4) db.execSQL("ALTER TABLE trainings ADD COLUMN finished INTEGER NOT NULL DEFAULT 0")
    }
    /**
     * insertOrThrow raises an SQLException on a constraint failure instead of returning -1, so
     * callers of addTraining, addRunner and addResult see exceptions, not sentinel ids.
     */
    private fun insert(table: String, values: ContentValues) = writableDatabase.insertOrThrow(table, null, values)
    fun addTraining(title: String, date: String) = insert("trainings", ContentValues().apply { put("title", title); put("date", date) })
    fun addCourse(trainingId: Long, title: String, codes: String): Long {
        // Codes are validated before the training id and title; any rejection returns -1 without
        // touching the database. The parsed codes are stored re-joined with "-", the same form
        // updateCourse writes and historicalBest compares against.
        val parsed = ResultLogic.parseCourseCodes(codes) ?: return -1L
        if (trainingId <= 0 || title.isBlank()) return -1L
        return insert("courses", ContentValues().apply { put("training_id", trainingId); put("title", title.trim()); put("codes", parsed.joinToString("-")) })
    }
    fun addRunner(name: String, club: String, category: String, si: String) =
        insert("runners", ContentValues().apply { put("name", name); put("club", club); put("category", category); put("si", si) })

    /**
     * Returns null for an SI that fails normalization, a blank name or an SI already in use, and
     * otherwise returns the new row id. An SI that normalizes to empty skips the duplicate check,
     * so any number of runners may have no SI.
     */
    fun addRunnerChecked(name: String, club: String, category: String, si: String): Long? {
        val normalizedSi = RegistrationLogic.normalizeSi(si) ?: return null
        if (name.isBlank()) return null
        val db = writableDatabase
        db.beginTransaction()
        return try {
            // Every stored SI is loaded inside the write transaction, and the comparison itself is
            // left to RegistrationLogic.alreadyRegistered.
            val taken = if (normalizedSi.isEmpty()) emptyList() else db.rawQuery("SELECT si FROM runners", null).use {
                generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
            }
            // This return still runs the finally block; endTransaction without a success mark
            // rolls back, although nothing has been written yet.
            if (normalizedSi.isNotEmpty() && RegistrationLogic.alreadyRegistered(taken, normalizedSi)) return null
            // The transaction is marked successful only after the insert returns; if insertOrThrow
            // throws, the insert is rolled back and the exception propagates.
            db.insertOrThrow("runners", null, ContentValues().apply { put("name", name.trim()); put("club", club.trim()); put("category", category.trim()); put("si", normalizedSi) }).also { db.setTransactionSuccessful() }
        } finally { db.endTransaction() }
    }

    /**
     * Maps runner id to course id for one training; the unique constraint guarantees at most one
     * entry per runner.
     */
    fun runnerCourses(trainingId: Long): Map<Long, Long> = readableDatabase.rawQuery(
        "SELECT runner_id,course_id FROM runner_courses WHERE training_id=?",
        arrayOf(trainingId.toString())
    ).use { cursor ->
        buildMap { while (cursor.moveToNext()) put(cursor.getLong(0), cursor.getLong(1)) }
    }

    /**
     * Non-positive ids short-circuit before the query. Otherwise it checks both that the course
     * exists and that it belongs to the given training.
     */
    private fun validCourse(db: SQLiteDatabase, trainingId: Long, courseId: Long): Boolean =
        trainingId > 0 && courseId > 0 && db.rawQuery(
            "SELECT 1 FROM courses WHERE id=? AND training_id=?",
            arrayOf(courseId.toString(), trainingId.toString())
        ).use { it.moveToFirst() }

    private fun assignRoute(db: SQLiteDatabase, trainingId: Long, runnerId: Long, courseId: Long) {
        // With CONFLICT_REPLACE, an existing row for the same training and runner is deleted and a
        // new one inserted, so reassigning moves the runner to the new course.
        val inserted = db.insertWithOnConflict("runner_courses", null, ContentValues().apply {
            put("training_id", trainingId)
            put("runner_id", runnerId)
            put("course_id", courseId)
        }, SQLiteDatabase.CONFLICT_REPLACE)
        // insertWithOnConflict returns -1 on failure; check then throws IllegalStateException out
        // of the caller's transaction, which is never marked successful, so the runner insert or
        // update in that transaction is rolled back as well.
        check(inserted > 0) { "Неуспешно задаване на маршрут." }
    }

    /**
     * Creates a runner with an empty category and assigns them to the course in one transaction.
     * It returns null when the course is not part of the training, the name is blank, or the SI is
     * invalid or taken.
     */
    fun addRunnerForTrainingChecked(
        trainingId: Long,
        courseId: Long,
        name: String,
        club: String,
        si: String
    ): Long? {
        val normalizedSi = RegistrationLogic.normalizeSi(si) ?: return null
        if (name.isBlank()) return null
        val db = writableDatabase
        db.beginTransaction()
        return try {
            // The course check comes first, so an invalid course is rejected before any SI lookup.
            if (!validCourse(db, trainingId, courseId)) return null
            val taken = if (normalizedSi.isEmpty()) emptyList() else db.rawQuery("SELECT si FROM runners", null).use {
                generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
            }
            if (normalizedSi.isNotEmpty() && RegistrationLogic.alreadyRegistered(taken, normalizedSi)) return null
            val runnerId = db.insertOrThrow("runners", null, ContentValues().apply {
                put("name", name.trim())
                put("club", club.trim())
                put("category", "")
                put("si", normalizedSi)
            })
            // Assigning in the same transaction means a failed assignment also undoes the runner
            // row inserted just above.
            assignRoute(db, trainingId, runnerId, courseId)
            runnerId.also { db.setTransactionSuccessful() }
        } finally { db.endTransaction() }
    }

    /**
     * Updates name, club and SI, leaving category untouched, and reassigns the runner's course for
     * the training; it returns false on any failed check or when the update does not hit exactly
     * one row.
     */
    fun updateRunnerForTrainingChecked(
        trainingId: Long,
        courseId: Long,
        runnerId: Long,
        name: String,
        club: String,
        si: String
    ): Boolean {
        val normalizedSi = RegistrationLogic.normalizeSi(si) ?: return false
        if (name.isBlank() || runnerId <= 0) return false
        val db = writableDatabase
        db.beginTransaction()
        return try {
            if (!validCourse(db, trainingId, courseId)) return false
            val exists = db.rawQuery(
                "SELECT 1 FROM runners WHERE id=?", arrayOf(runnerId.toString())
            ).use { it.moveToFirst() }
            if (!exists) return false
            // The runner's own row is excluded, so keeping an unchanged SI does not count as a
            // duplicate.
            val taken = if (normalizedSi.isEmpty()) emptyList() else db.rawQuery(
                "SELECT si FROM runners WHERE id<>?", arrayOf(runnerId.toString())
            ).use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }
            if (normalizedSi.isNotEmpty() && RegistrationLogic.alreadyRegistered(taken, normalizedSi)) return false
            val updated = db.update("runners", ContentValues().apply {
                put("name", name.trim()); put("club", club.trim()); put("si", normalizedSi)
            }, "id=?", arrayOf(runnerId.toString()))
            // Returning here leaves the transaction unmarked, so nothing from this call is
            // committed.
            if (updated != 1) return false
            assignRoute(db, trainingId, runnerId, courseId)
            true.also { db.setTransactionSuccessful() }
        } finally { db.endTransaction() }
    }

    fun updateTraining(id: Long, title: String, date: String): Boolean {
        // The date is validated before trimming, and the trimmed title and date are stored; the
        // result is true only if exactly one training row was updated.
        if (id <= 0 || title.isBlank() || !EditorValidation.validIsoDate(date)) return false
        return writableDatabase.update(
            "trainings", ContentValues().apply { put("title", title.trim()); put("date", date.trim()) },
            "id=?", arrayOf(id.toString())
        ) == 1
    }
    /**
     * Stores finished as 1 or 0; SQLite counts rows matched by the WHERE clause, so setting the
     * same value again still returns true for an existing id.
     */
    fun setTrainingFinished(id: Long, finished: Boolean): Boolean {
        if (id <= 0) return false
        return writableDatabase.update("trainings",
            ContentValues().apply { put("finished", if (finished) 1 else 0) },
            "id=?", arrayOf(id.toString())) == 1
    }
    /**
     * Counts results linked either directly through training_id or through one of the training's
     * courses; both placeholders take the same id, e.g. 7 matches results with training_id 7 and
     * results on any course whose training_id is 7.
     */
    fun trainingResultCount(trainingId: Long) = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM results WHERE training_id=? OR course_id IN " +
            "(SELECT id FROM courses WHERE training_id=?)",
        arrayOf(trainingId.toString(), trainingId.toString())
    ).use { it.moveToFirst(); it.getInt(0) }
    fun trainingCourseCount(trainingId: Long) = countWhere("courses", "training_id", trainingId)
    fun courseResultCount(courseId: Long) = countWhere("results", "course_id", courseId)
    fun runnerResultCount(runnerId: Long) = countWhere("results", "runner_id", runnerId)
    /**
     * table and field are interpolated into the SQL, and the three wrappers above pass only fixed
     * names; the function returns 0 when the cursor has no row.
     */
    private fun countWhere(table: String, field: String, id: Long) =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM $table WHERE $field=?", arrayOf(id.toString())).use {
            if (it.moveToFirst()) it.getInt(0) else 0
        }

    /**
     * Updates the title and codes and, if the ordered codes changed, rewrites the status of every
     * result on the course, all in one transaction. It returns false for a missing course or
     * invalid input.
     */
    fun updateCourse(id: Long, title: String, codes: String): Boolean {
        if (id <= 0 || title.isBlank()) return false
        val parsed = ResultLogic.parseCourseCodes(codes) ?: return false
        val normalized = parsed.joinToString("-")
        val db = writableDatabase
        db.beginTransaction()
        return try {
            // A course that does not exist yields null here and ends the call with false.
            val oldCodes = db.rawQuery("SELECT codes FROM courses WHERE id=?", arrayOf(id.toString()))
                .use { if (it.moveToFirst()) it.getString(0) else null } ?: return false
            val changed = db.update("courses", ContentValues().apply {
                put("title", title.trim())
                put("codes", normalized)
            }, "id=?", arrayOf(id.toString())) == 1
            if (!changed) return false
            // When the control sequence changes, recompute the status of the course's results.
            if (ResultLogic.codes(oldCodes) != parsed) {
                // The results are collected into a list and the cursor is closed before the
                // per-row updates below run.
                val results = db.rawQuery(
                    "SELECT id,punches FROM results WHERE course_id=?",
                    arrayOf(id.toString())
                ).use { cursor -> buildList {
                    while (cursor.moveToNext()) add(cursor.getLong(0) to cursor.getString(1))
                } }
                results.forEach { (resultId, encoded) ->
                    db.update("results", ContentValues().apply {
                        // Status is recomputed from the new code sequence against the punches
                        // stored for each result, e.g. a result punched on the old course may now
                        // get a status other than OK.
                        put("status", ResultLogic.status(parsed, ResultLogic.codes(encoded))) },
                        "id=?", arrayOf(resultId.toString()))
                }
            }
            // Reached only when the update succeeded, whether or not the codes changed.
            db.setTransactionSuccessful(); true
        } finally { db.endTransaction() }
    }

    /**
     * Like updateRunnerForTrainingChecked but also sets category and leaves course assignments
     * alone.
     */
    fun updateRunnerChecked(
        id: Long, name: String, club: String, category: String, si: String
    ): Boolean {
        val normalizedSi = RegistrationLogic.normalizeSi(si) ?: return false
        if (id <= 0 || name.isBlank()) return false
        val db = writableDatabase
        db.beginTransaction()
        return try {
            val exists = db.rawQuery("SELECT id FROM runners WHERE id=?",
                arrayOf(id.toString())).use { it.moveToFirst() }
            if (!exists) return false
            val taken = if (normalizedSi.isEmpty()) emptyList() else db.rawQuery(
                "SELECT si FROM runners WHERE id<>?", arrayOf(id.toString())
            ).use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }
            if (normalizedSi.isNotEmpty() && RegistrationLogic.alreadyRegistered(taken, normalizedSi)) return false
            val updated = db.update("runners", ContentValues().apply {
                put("name", name.trim())
                put("club", club.trim())
                put("category", category.trim())
                put("si", normalizedSi)
            }, "id=?", arrayOf(id.toString())) == 1
            // Without this mark, endTransaction discards the update, although a zero-row update
            // changed nothing anyway.
            if (updated) db.setTransactionSuccessful()
            updated
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Deletes a training only if no result points to it directly or through its courses, using the
     * same count as trainingResultCount but inside the transaction. Runner rows themselves are
     * kept.
     */
    fun deleteTrainingIfUnused(id: Long): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        return try {
            if (id <= 0) return false
            val resultCount = db.rawQuery(
                "SELECT COUNT(*) FROM results WHERE training_id=? OR course_id IN " +
                    "(SELECT id FROM courses WHERE training_id=?)",
                arrayOf(id.toString(), id.toString())
            ).use { it.moveToFirst(); it.getInt(0) }
            if (resultCount != 0) return false
            // Assignments and courses go before the training row.
            db.delete("runner_courses", "training_id=?", arrayOf(id.toString()))
            db.delete("courses", "training_id=?", arrayOf(id.toString()))
            // Success is marked only if the training row existed, so for an unknown id the course
            // and assignment deletes are rolled back and false is returned.
            db.delete("trainings", "id=?", arrayOf(id.toString())).also {
                if (it == 1) db.setTransactionSuccessful()
            } == 1
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Removes a training together with its results, assignments and courses in one transaction; it
     * returns false for a non-positive or unknown id.
     */
    fun deleteTrainingWithResults(id: Long): Boolean {
        if (id <= 0) return false
        val db = writableDatabase
        db.beginTransaction()
        return try {
            val exists = db.rawQuery("SELECT 1 FROM trainings WHERE id=?",
                arrayOf(id.toString())).use { it.moveToFirst() }
            if (!exists) return false
            // Results must be deleted before courses, because the subquery finds course-linked
            // results only while their courses still exist.
            db.delete("results",
                "training_id=? OR course_id IN (SELECT id FROM courses WHERE training_id=?)",
                arrayOf(id.toString(), id.toString()))
            db.delete("runner_courses", "training_id=?", arrayOf(id.toString()))
            db.delete("courses", "training_id=?", arrayOf(id.toString()))
            db.delete("trainings", "id=?", arrayOf(id.toString())).also {
                if (it == 1) db.setTransactionSuccessful()
            } == 1
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Refuses when any result uses the course; otherwise it drops the course's assignments in
     * every training and then the course itself.
     */
    fun deleteCourseIfUnused(id: Long): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        return try {
            if (id <= 0) return false
            val resultCount = db.rawQuery("SELECT COUNT(*) FROM results WHERE course_id=?",
                arrayOf(id.toString())).use { it.moveToFirst(); it.getInt(0) }
            if (resultCount != 0) return false
            db.delete("runner_courses", "course_id=?", arrayOf(id.toString()))
            db.delete("courses", "id=?", arrayOf(id.toString())).also {
                if (it == 1) db.setTransactionSuccessful()
            } == 1
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Refuses when the runner has results; otherwise it removes the runner's assignments across
     * all trainings and then the runner row.
     */
    fun deleteRunnerIfUnused(id: Long): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        return try {
            if (id <= 0) return false
            val resultCount = db.rawQuery("SELECT COUNT(*) FROM results WHERE runner_id=?",
                arrayOf(id.toString())).use { it.moveToFirst(); it.getInt(0) }
            if (resultCount != 0) return false
            db.delete("runner_courses", "runner_id=?", arrayOf(id.toString()))
            db.delete("runners", "id=?", arrayOf(id.toString())).also {
                if (it == 1) db.setTransactionSuccessful()
            } == 1
        } finally {
            db.endTransaction()
        }
    }
    /**
     * The id check short-circuits, so ids of 0 or below return false without a delete.
     */
    fun deleteResult(id: Long) = id > 0 && writableDatabase.delete("results", "id=?", arrayOf(id.toString())) == 1

    @Throws(JSONException::class)
    fun exportBackup() = TrainingBackup.export(writableDatabase)
    @Throws(JSONException::class)
    fun restoreBackup(json: String) = TrainingBackup.restore(writableDatabase, json)

    /**
     * Manual result: source, card_fingerprint and splits come from the schema defaults, so these
     * rows are outside the unique readout index. created is the wall-clock time in milliseconds
     * and drives the ordering in results().
     */
    fun addResult(trainingId: Long, runnerId: Long, courseId: Long, seconds: Int, status: String, punches: String) =
        insert("results", ContentValues().apply {
            put("training_id", trainingId); put("runner_id", runnerId); put("course_id", courseId)
            put("seconds", seconds); put("status", status); put("punches", punches)
            put("created", System.currentTimeMillis())
        })

    /** True when this exact card was already saved for the training. */
    fun hasReadout(trainingId: Long, card: BtCard): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM results WHERE training_id=? AND card_fingerprint=? LIMIT 1",
        arrayOf(trainingId.toString(), ReadoutLogic.fingerprint(card))
    ).use { it.moveToFirst() }

    /** Saves a card readout. Returns -1 when the readout is rejected or, through
     *  CONFLICT_IGNORE, when the same card is already stored for the training. */
    fun addBleResult(
        trainingId: Long,
        runnerId: Long,
        courseId: Long,
        card: BtCard,
        status: String,
        source: String = "reader_bt"
    ): Long {
        // A card without a computable duration is rejected before any other check.
        val seconds = ReadoutLogic.durationSeconds(card) ?: return -1
        val splits = ReadoutLogic.splits(card)
        // The course must belong to the training and the runner's SI number must match the card.
        if (splits.isEmpty() || source !in setOf("reader_bt", "bsm8_usb")
            || trainingId <= 0 || runnerId <= 0 || courseId <= 0) return -1
        // The membership checks load full course and runner lists outside any transaction. The SI
        // comparison trims the stored value and matches it against the decimal card number, e.g. a
        // stored SI of " 123456 " matches card number 123456.
        if (courses(trainingId).none { it.id == courseId } ||
            runners().none { it.id == runnerId && it.si.trim() == card.number.toString() }) return -1
        return writableDatabase.insertWithOnConflict("results", null, ContentValues().apply {
            put("training_id", trainingId)
            put("runner_id", runnerId)
            put("course_id", courseId)
            put("seconds", seconds)
            put("status", status)
            // Punches are stored as the card's control codes joined with "-", the same separator
            // used for course codes.
            put("punches", card.controls.joinToString("-") { it.code.toString() })
            put("created", System.currentTimeMillis())
            put("source", source)
            // The fingerprint feeds the partial unique index, and hasReadout queries by the same
            // value.
            put("card_fingerprint", ReadoutLogic.fingerprint(card))
            put("splits", ReadoutLogic.serializeSplits(splits))
        }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /** Best time per training for a runner on the exact ordered punch route.
     *  Only OK results with a positive time are counted. */
    fun historicalBest(runnerId: Long, courseCodes: String): List<TrainingProgress> =
        readableDatabase.rawQuery(
            """SELECT t.id,t.title,t.date,c.codes,MIN(r.seconds),COUNT(*)
FROM results r
JOIN courses c ON c.id=r.course_id AND c.training_id=r.training_id
JOIN trainings t ON t.id=r.training_id
WHERE r.runner_id=? AND r.status='OK' AND r.seconds>0 AND c.codes=?
GROUP BY t.id,t.title,t.date,c.codes
ORDER BY t.date ASC,t.id ASC""",
            arrayOf(runnerId.toString(), courseCodes)
        ).use { cursor -> buildList {
            // Column order follows the SELECT: training id, title, date, codes, best seconds and
            // the count of qualifying results. The codes filter is an exact string match, so it
            // expects the "-" joined form stored by addCourse and updateCourse.
            while (cursor.moveToNext()) add(TrainingProgress(
                cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getInt(4), cursor.getInt(5)
            ))
        } }

    /**
     * Newest training first by id, with the finished integer converted to a Boolean.
     */
    fun trainings() = readableDatabase.rawQuery("SELECT id,title,date,finished FROM trainings ORDER BY id DESC", null).use { cursor -> generateSequence { if (cursor.moveToNext()) Training(cursor.getLong(0),cursor.getString(1),cursor.getString(2),cursor.getInt(3) != 0) else null }.toList() }
    /**
     * Courses of one training in insertion order.
     */
    fun courses(trainingId: Long) = readableDatabase.rawQuery("SELECT id,training_id,title,codes FROM courses WHERE training_id=? ORDER BY id", arrayOf(trainingId.toString())).use { cursor -> generateSequence { if (cursor.moveToNext()) Course(cursor.getLong(0),cursor.getLong(1),cursor.getString(2),cursor.getString(3)) else null }.toList() }
    /**
     * All runners across trainings, sorted by name.
     */
    fun runners() = readableDatabase.rawQuery("SELECT id,name,club,category,si FROM runners ORDER BY name", null).use { cursor -> generateSequence { if (cursor.moveToNext()) Runner(cursor.getLong(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),cursor.getString(4)) else null }.toList() }
    /**
     * Newest results first by created time; a NULL card_fingerprint is kept as null, while splits
     * is never NULL because of its column default.
     */
    fun results(trainingId: Long) = readableDatabase.rawQuery("SELECT id,training_id,runner_id,course_id,seconds,status,punches,created,source,card_fingerprint,splits FROM results WHERE training_id=? ORDER BY created DESC", arrayOf(trainingId.toString())).use { cursor -> generateSequence { if (cursor.moveToNext()) Result(cursor.getLong(0),cursor.getLong(1),cursor.getLong(2),cursor.getLong(3),cursor.getInt(4),cursor.getString(5),cursor.getString(6),cursor.getLong(7),cursor.getString(8),if(cursor.isNull(9))null else cursor.getString(9),cursor.getString(10)) else null }.toList() }
}
