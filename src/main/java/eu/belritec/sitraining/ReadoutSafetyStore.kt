/*
 * Keeps an on-device SQLite log of raw card readouts, print jobs and filtered connection messages,
 * and moves that log in and out as JSON. Each read is stored with a fingerprint as it arrives.
 * Print jobs start as QUEUED and are moved by markPrint to SENDING, SENT or CHECK;
 * flagInterruptedPrints turns leftover SENDING jobs into CHECK, and oldestUnresolvedPrint returns
 * the oldest job not yet SENT. exportJson dumps all three tables, while importJson checks a whole
 * archive before merging it in one transaction and skips duplicate rows. The team batch methods
 * wrap raw reads in the same envelope that importJson accepts.
 */
package eu.belritec.sitraining

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Schema version is fixed at 1, and the helper keeps the application context instead of the
 * context it is given.
 */
class ReadoutSafetyStore(context: Context) : SQLiteOpenHelper(
    context.applicationContext, "si_training_safety.db", null, 1,
) {
    /**
     * One row as returned by latest; the stored card JSON and fingerprint are left out.
     */
    data class RawSummary(
        val id: Long,
        val time: Long,
        val si: Long,
        val source: String,
        val mode: String,
    )
    data class ConnectionEvent(val time: Long, val device: String, val message: String)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE raw_reads (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                received_ms INTEGER NOT NULL, mode TEXT NOT NULL, source TEXT NOT NULL,
                si_number INTEGER NOT NULL, fingerprint TEXT NOT NULL, card_json TEXT NOT NULL
            )
            """.trimIndent(),
        )
        db.execSQL("CREATE INDEX idx_raw_received ON raw_reads(received_ms DESC)")
        /**
         * The job id is a TEXT primary key holding a UUID, so imported jobs keep their ids and
         * duplicates are caught by the key. si_number is TEXT here but INTEGER in raw_reads.
         */
        db.execSQL(
            """
            CREATE TABLE print_jobs (
                id TEXT PRIMARY KEY, created_ms INTEGER NOT NULL, si_number TEXT NOT NULL,
                receipt_json TEXT NOT NULL, state TEXT NOT NULL, updated_ms INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        db.execSQL(
            """
            CREATE TABLE connection_events (
                id INTEGER PRIMARY KEY AUTOINCREMENT, created_ms INTEGER NOT NULL,
                device TEXT NOT NULL, message TEXT NOT NULL
            )
            """.trimIndent(),
        )
    }

    /**
     * With the version fixed at 1, no upgrade path ever runs.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Stores the card as JSON holding number, family and a punches array of type/code/ms objects,
     * timestamped now. It returns the new row id; insertOrThrow throws on failure instead of
     * returning -1.
     */
    fun remember(card: BtCard, source: String, mode: String): Long {
        val punches = JSONArray()
        card.punches.forEach {
            punches.put(JSONObject().put("type", it.type).put("code", it.code).put("ms", it.ms))
        }
        val payload = JSONObject()
            .put("number", card.number)
            .put("family", card.family)
            .put("punches", punches)
            .toString()
        return writableDatabase.insertOrThrow("raw_reads", null, ContentValues().apply {
            put("received_ms", System.currentTimeMillis())
            put("mode", mode)
            put("source", source)
            put("si_number", card.number)
            put("fingerprint", ReadoutLogic.fingerprint(card))
            put("card_json", payload)
        })
    }

    /**
     * COUNT(*) always yields exactly one row, so moveToFirst needs no check.
     */
    fun totalReads(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM raw_reads", null).use {
        it.moveToFirst(); it.getInt(0)
    }

    /**
     * The limit is clamped before it goes into the SQL, so latest(0) returns at most 1 row and
     * latest(500) at most 100. Rows come newest-inserted first by id, which may differ from
     * received_ms order for imported rows.
     */
    fun latest(limit: Int = 20): List<RawSummary> = readableDatabase.rawQuery(
        "SELECT id,received_ms,si_number,source,mode FROM raw_reads ORDER BY id DESC LIMIT ${limit.coerceIn(1, 100)}",
        null,
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(RawSummary(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getString(3), cursor.getString(4)))
            }
        }
    }

    /**
     * Only messages containing one of the marker substrings, ignoring case, are stored; all others
     * return without writing. Stored text is cut to 600 characters.
     */
    fun logConnection(device: String, message: String) {
        val markers = listOf("прекъс", "грешка", "свърз", "печат", "готов", "reconnect", "повторно")
        if (markers.none { message.contains(it, ignoreCase = true) }) return
        writableDatabase.insertOrThrow("connection_events", null, ContentValues().apply {
            put("created_ms", System.currentTimeMillis())
            put("device", device)
            put("message", message.take(600))
        })
        // Pruning after each insert keeps only the 500 highest ids. Rows added by importJson are
        // not pruned until the next event is logged here.
        writableDatabase.execSQL("DELETE FROM connection_events WHERE id NOT IN (SELECT id FROM connection_events ORDER BY id DESC LIMIT 500)")
    }

    /**
     * The limit is clamped to 1..50, newest first by id.
     */
    fun latestConnections(limit: Int = 12): List<ConnectionEvent> = readableDatabase.rawQuery(
        "SELECT created_ms,device,message FROM connection_events ORDER BY id DESC LIMIT ${limit.coerceIn(1, 50)}",
        null,
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(ConnectionEvent(cursor.getLong(0), cursor.getString(1), cursor.getString(2)))
            }
        }
    }

    /**
     * Null points and gap are written as JSON null. The results link is normalized and stored as
     * an empty string when normalize returns null.
     */
    private fun encodeReceipt(r: PrintReceipt): String = JSONObject().apply {
        put("key", r.key); put("event", r.event); put("athlete", r.athlete)
        put("course", r.course); put("siNumber", r.siNumber); put("status", r.status)
        put("elapsedMs", r.elapsedMs); put("start", r.start); put("finish", r.finish)
        put("points", r.points ?: JSONObject.NULL)
        put("rawPunches", JSONArray(r.rawPunches))
        put("resultsUrl", ResultPrintLink.normalize(r.resultsUrl) ?: "")
        put("gapToLeaderMs", r.gapToLeaderMs ?: JSONObject.NULL)
        put("splits", JSONArray().apply {
            r.splits.forEach {
                put(JSONObject().put("code", it.code).put("elapsedMs", it.elapsedMs).put("legMs", it.legMs))
            }
        })
    }.toString()

    /**
     * Missing required keys or a missing splits array make the org.json getters throw
     * JSONException, which importJson relies on to reject bad receipts. rawPunches may be absent
     * and then decodes as an empty list.
     */
    private fun decodeReceipt(raw: String): PrintReceipt {
        val o = JSONObject(raw)
        val splits = o.getJSONArray("splits")
        val decodedSplits = buildList {
            for (i in 0 until splits.length()) {
                val split = splits.getJSONObject(i)
                add(ReadoutSplit(split.getString("code"), split.getLong("elapsedMs"), split.getLong("legMs")))
            }
        }
        val rawPunchArray = o.optJSONArray("rawPunches") ?: JSONArray()
        // A missing resultsUrl reads as an empty string through optString before normalizing.
        // Points and gapToLeaderMs become null when they are JSON null or absent.
        return PrintReceipt(
            key = o.getString("key"),
            event = o.getString("event"),
            athlete = o.getString("athlete"),
            course = o.getString("course"),
            siNumber = o.getString("siNumber"),
            status = o.getString("status"),
            elapsedMs = o.getLong("elapsedMs"),
            start = o.getString("start"),
            finish = o.getString("finish"),
            splits = decodedSplits,
            points = if (o.isNull("points")) null else o.getInt("points"),
            rawPunches = buildList { for (i in 0 until rawPunchArray.length()) add(rawPunchArray.getString(i)) },
            resultsUrl = ResultPrintLink.normalize(o.optString("resultsUrl")) ?: "",
            gapToLeaderMs = if (o.isNull("gapToLeaderMs") || !o.has("gapToLeaderMs")) null else o.optLong("gapToLeaderMs"),
        )
    }

    /**
     * created_ms and updated_ms get the same timestamp. The returned UUID is the key that
     * markPrint and oldestUnresolvedPrint use.
     */
    fun enqueuePrint(receipt: PrintReceipt): String {
        val id = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        writableDatabase.insertOrThrow("print_jobs", null, ContentValues().apply {
            put("id", id)
            put("created_ms", now)
            put("si_number", receipt.siNumber)
            put("receipt_json", encodeReceipt(receipt))
            put("state", "QUEUED")
            put("updated_ms", now)
        })
        return id
    }

    fun markPrint(id: String, state: String) {
        // Any other state, including QUEUED, throws IllegalArgumentException. An unknown id
        // updates no rows and raises no error.
        require(state in setOf("SENDING", "SENT", "CHECK"))
        writableDatabase.update("print_jobs", ContentValues().apply {
            put("state", state); put("updated_ms", System.currentTimeMillis())
        }, "id=?", arrayOf(id))
    }

    /**
     * Every job still in SENDING, whose outcome is therefore unknown, becomes CHECK. updated_ms is
     * left unchanged.
     */
    fun flagInterruptedPrints() {
        writableDatabase.execSQL("UPDATE print_jobs SET state='CHECK' WHERE state='SENDING'")
    }

    /**
     * Counts QUEUED, SENDING and CHECK jobs together.
     */
    fun unresolvedPrints(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM print_jobs WHERE state<>'SENT'", null).use {
        it.moveToFirst(); it.getInt(0)
    }

    /**
     * Returns null when the table is empty or every job is SENT. The oldest job is chosen by
     * created_ms, and a receipt that fails to decode throws out of this call.
     */
    fun oldestUnresolvedPrint(): Pair<String, PrintReceipt>? = readableDatabase.rawQuery(
        "SELECT id,receipt_json FROM print_jobs WHERE state<>'SENT' ORDER BY created_ms ASC LIMIT 1",
        null,
    ).use { if (it.moveToFirst()) it.getString(0) to decodeReceipt(it.getString(1)) else null }


    /**
     * Counts only rows actually inserted, not the rows present in the archive.
     */
    data class ImportReport(val reads: Int, val prints: Int, val connections: Int)

    /**
     * Accepts either the safety document itself or a full backup wrapper that nests it. Validation
     * of every row runs before any write, so a bad row aborts the import with nothing stored. The
     * size cap counts characters, not bytes.
     */
    fun importJson(source: String): ImportReport {
        if (source.length > 25_000_000) throw IllegalArgumentException("Архивът надвишава 25 MB.")
        var root = JSONObject(source)
        /**
         * The wrapper carries its own version check; after unwrapping, the nested object must pass
         * the same format check as a bare file.
         */
        if (root.optString("format") == "eu.belritec.sitraining.phone_backup") {
            if (root.optInt("version") != 1) throw IllegalArgumentException("Неподдържана версия на пълния архив.")
            root = root.getJSONObject("raw_readouts_and_prints")
        }
        if (root.optString("format") != "eu.belritec.sitraining.safety" || root.optInt("version") != 1) {
            throw IllegalArgumentException("Файлът не съдържа съвместим защитен журнал.")
        }
        val data = root.getJSONObject("data")
        val reads = data.getJSONArray("raw_reads")
        val prints = data.getJSONArray("print_jobs")
        val connections = data.getJSONArray("connection_events")
        /**
         * Row caps are checked before any per-row parsing.
         */
        if (reads.length() > 100_000 || prints.length() > 50_000 || connections.length() > 10_000) {
            throw IllegalArgumentException("Прекалено много записи в архива.")
        }
        /**
         * Rejects a read whose time or number is not positive or whose fingerprint is blank.
         * card_json must also parse, carry the same number and contain a punches array;
         * getJSONArray throws when it is missing. mode and source are not checked here, so a
         * missing one throws later inside the transaction.
         */
        for (i in 0 until reads.length()) {
            val row = reads.getJSONObject(i)
            if (row.getLong("received_ms") <= 0 || row.getLong("si_number") <= 0 || row.getString("fingerprint").isBlank()) {
                throw IllegalArgumentException("Невалиден SI прочит №${i + 1}")
            }
            val card = JSONObject(row.getString("card_json"))
            if (card.getLong("number") != row.getLong("si_number")) throw IllegalArgumentException("Несъответстващ SI номер.")
            card.getJSONArray("punches")
        }
        /**
         * Only id, state and a decodable receipt are checked; created_ms and si_number are read
         * later in the transaction.
         */
        for (i in 0 until prints.length()) {
            val row = prints.getJSONObject(i)
            if (row.getString("id").isBlank() || row.getString("state") !in setOf("QUEUED", "SENDING", "SENT", "CHECK")) {
                throw IllegalArgumentException("Невалидна печатна задача.")
            }
            decodeReceipt(row.getString("receipt_json"))
        }
        /**
         * device and message are read just so that a missing key throws now.
         */
        for (i in 0 until connections.length()) {
            val row = connections.getJSONObject(i)
            if (row.getLong("created_ms") <= 0) throw IllegalArgumentException("Невалидно диагностично събитие.")
            row.getString("device"); row.getString("message")
        }
        val db = writableDatabase
        /**
         * Any exception before setTransactionSuccessful leaves the transaction unmarked, so
         * endTransaction rolls back every insert from this import.
         */
        db.beginTransaction()
        try {
            var insertedReads = 0
            for (i in 0 until reads.length()) {
                val row = reads.getJSONObject(i)
                // Duplicates are matched on received_ms, si_number, fingerprint and source. mode
                // and card_json are ignored, and inserted rows get fresh local ids.
                val exists = db.rawQuery(
                    "SELECT 1 FROM raw_reads WHERE received_ms=? AND si_number=? AND fingerprint=? AND source=? LIMIT 1",
                    arrayOf(row.getLong("received_ms").toString(), row.getLong("si_number").toString(),
                        row.getString("fingerprint"), row.getString("source")),
                ).use { it.moveToFirst() }
                if (!exists) {
                    db.insertOrThrow("raw_reads", null, ContentValues().apply {
                        put("received_ms", row.getLong("received_ms")); put("mode", row.getString("mode"))
                        put("source", row.getString("source")); put("si_number", row.getLong("si_number"))
                        put("fingerprint", row.getString("fingerprint")); put("card_json", row.getString("card_json"))
                    })
                    insertedReads++
                }
            }
            var insertedPrints = 0
            for (i in 0 until prints.length()) {
                val row = prints.getJSONObject(i)
                // Only SENT survives as is, so QUEUED, SENDING and CHECK all import as CHECK. For
                // example, a QUEUED job from another phone shows up as needing a check.
                val state = if (row.getString("state") == "SENT") "SENT" else "CHECK"
                // CONFLICT_IGNORE leaves an existing job with the same id untouched and returns
                // -1, which is not counted.
                val result = db.insertWithOnConflict("print_jobs", null, ContentValues().apply {
                    put("id", row.getString("id")); put("created_ms", row.getLong("created_ms"))
                    put("si_number", row.getString("si_number")); put("receipt_json", row.getString("receipt_json"))
                    put("state", state); put("updated_ms", System.currentTimeMillis())
                }, SQLiteDatabase.CONFLICT_IGNORE)
                if (result != -1L) insertedPrints++
            }
            var insertedConnections = 0
            for (i in 0 until connections.length()) {
                val row = connections.getJSONObject(i)
                // A connection event counts as a duplicate only when time, device and message all
                // match.
                val exists = db.rawQuery(
                    "SELECT 1 FROM connection_events WHERE created_ms=? AND device=? AND message=? LIMIT 1",
                    arrayOf(row.getLong("created_ms").toString(), row.getString("device"), row.getString("message")),
                ).use { it.moveToFirst() }
                if (!exists) {
                    db.insertOrThrow("connection_events", null, ContentValues().apply {
                        put("created_ms", row.getLong("created_ms")); put("device", row.getString("device"))
                        put("message", row.getString("message"))
                    })
                    insertedConnections++
                }
            }
            db.setTransactionSuccessful()
            return ImportReport(insertedReads, insertedPrints, insertedConnections)
        } finally {
            db.endTransaction()
        }
    }

    // ── Team mode: batches of the raw-read log in the safety import format ──
    fun teamPendingBatch(afterId: Long, limit: Int = 30): Pair<String, Long> {
        // Reads rows with id greater than afterId in ascending order, with the limit clamped to
        // 1..30. It returns the envelope plus the highest id read, or afterId unchanged when
        // nothing is newer, for the caller to pass back as the next cursor.
        val data = JSONArray()
        var newest = afterId
        readableDatabase.rawQuery(
            "SELECT id,received_ms,mode,source,si_number,fingerprint,card_json FROM raw_reads WHERE id>? ORDER BY id ASC LIMIT ${limit.coerceIn(1, 30)}",
            arrayOf(afterId.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                // Rows come in ascending order, so the last assignment holds the batch's largest
                // id.
                newest = c.getLong(0)
                data.put(JSONObject()
                    .put("received_ms", c.getLong(1))
                    .put("mode", c.getString(2))
                    .put("source", c.getString(3))
                    .put("si_number", c.getLong(4))
                    .put("fingerprint", c.getString(5))
                    .put("card_json", c.getString(6)))
            }
        }
        return envelope(data).toString() to newest
    }

    /**
     * Counts the rows that later teamPendingBatch calls with the same cursor have still to send.
     */
    fun countPendingAfter(afterId: Long): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM raw_reads WHERE id>?", arrayOf(afterId.toString()),
    ).use { it.moveToFirst(); it.getInt(0) }

    /**
     * Sends the newest rows (at most 40) regardless of any cursor and returns no id, so repeated
     * calls resend the same rows until new reads arrive.
     */
    fun teamReadBatch(limit: Int = 40): String {
        val data = JSONArray()
        readableDatabase.rawQuery(
            "SELECT received_ms,mode,source,si_number,fingerprint,card_json FROM raw_reads ORDER BY id DESC LIMIT ${limit.coerceIn(1, 40)}",
            null,
        ).use { c ->
            while (c.moveToNext()) {
                data.put(JSONObject()
                    .put("received_ms", c.getLong(0))
                    .put("mode", c.getString(1))
                    .put("source", c.getString(2))
                    .put("si_number", c.getLong(3))
                    .put("fingerprint", c.getString(4))
                    .put("card_json", c.getString(5)))
            }
        }
        return envelope(data).toString()
    }

    /**
     * Uses the same format tag and version that importJson requires. Its empty print and
     * connection arrays let the batch pass import validation.
     */
    private fun envelope(rawReads: JSONArray): JSONObject = JSONObject()
        .put("format", "eu.belritec.sitraining.safety")
        .put("version", 1)
        .put("data", JSONObject()
            .put("raw_reads", rawReads)
            .put("print_jobs", JSONArray())
            .put("connection_events", JSONArray()))

    /**
     * Exports every row of all three tables, including local ids that importJson does not read
     * back. The output is pretty-printed with an indent of 2.
     */
    fun exportJson(): String {
        val root = JSONObject()
            .put("format", "eu.belritec.sitraining.safety")
            .put("version", 1)
            .put("exported_ms", System.currentTimeMillis())
        // The map keeps insertion order, so tables appear in the export in this order.
        val tables = linkedMapOf(
            "raw_reads" to listOf("id", "received_ms", "mode", "source", "si_number", "fingerprint", "card_json"),
            "print_jobs" to listOf("id", "created_ms", "si_number", "receipt_json", "state", "updated_ms"),
            "connection_events" to listOf("id", "created_ms", "device", "message"),
        )
        val data = JSONObject()
        for ((table, columns) in tables) {
            val rows = JSONArray()
            readableDatabase.rawQuery("SELECT ${columns.joinToString(",")} FROM $table ORDER BY id", null).use { c ->
                while (c.moveToNext()) {
                    rows.put(JSONObject().apply {
                        columns.forEachIndexed { index, name ->
                            when (c.getType(index)) {
                                android.database.Cursor.FIELD_TYPE_NULL -> put(name, JSONObject.NULL)
                                android.database.Cursor.FIELD_TYPE_INTEGER -> put(name, c.getLong(index))
                                else -> put(name, c.getString(index))
                            }
                        }
                    })
                }
            }
            data.put(table, rows)
        }
        return root.put("data", data).toString(2)
    }
}
