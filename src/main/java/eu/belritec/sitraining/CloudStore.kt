/*
 * Keeps the app's offline state in one SQLite database: a key/value cache of JSON snapshots, a
 * queue of card reads to upload, a queue of offline edits, card reads held aside per event, and
 * course geometry per event and course. Records created offline get ids from nextLocalId, and
 * those ids flow into cached snapshots, queued payloads and table columns. After the server
 * accepts a creation, acknowledgeCreated rewrites the local id to the server id everywhere in one
 * transaction. A sync caller reads edits() and pendingRows(), sends each row, then removes it with
 * finishEdit, acknowledgeCreated or markSent. exportPortable and importPortable move the whole
 * store as one JSON archive, and import is refused unless every table is empty.
 */
package eu.belritec.sitraining

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * The version number drives onUpgrade; raising it without adding a matching upgrade step leaves
 * existing installs without the new table.
 */
class CloudStore(context: Context) : SQLiteOpenHelper(
    context, "si_training_cloud.db", null, 6
) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE cache (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        // Rows here only supply increasing sequence numbers for nextLocalId; nothing else reads
        // the table.
        db.execSQL("CREATE TABLE local_ids(seq INTEGER PRIMARY KEY AUTOINCREMENT)")
        db.execSQL("CREATE TABLE id_map(local_id INTEGER PRIMARY KEY, remote_id INTEGER NOT NULL)")
        // The UNIQUE constraint allows at most one queued edit per action, event and target, which
        // the CONFLICT_REPLACE inserts below rely on to replace rather than duplicate.
        db.execSQL("CREATE TABLE edit_outbox (id INTEGER PRIMARY KEY AUTOINCREMENT, action TEXT NOT NULL, event_id INTEGER NOT NULL, target_id INTEGER NOT NULL, payload TEXT NOT NULL, created_at INTEGER NOT NULL, UNIQUE(action,event_id,target_id))")
        db.execSQL("CREATE TABLE outbox (read_id TEXT PRIMARY KEY, event_id INTEGER NOT NULL, payload TEXT NOT NULL, created_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE sent_reads (read_id TEXT PRIMARY KEY, created_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE unassigned_reads (read_id TEXT PRIMARY KEY, event_id INTEGER NOT NULL, card_json TEXT NOT NULL, source TEXT NOT NULL, created_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE course_maps (event_id INTEGER NOT NULL, course_id INTEGER NOT NULL, geometry_json TEXT NOT NULL, PRIMARY KEY(event_id,course_id))")
    }
    /**
     * Each step runs for every version below it, so an install on version 1 runs all five steps.
     * IF NOT EXISTS makes a repeated step harmless.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) db.execSQL("CREATE TABLE IF NOT EXISTS sent_reads (read_id TEXT PRIMARY KEY, created_at INTEGER NOT NULL)")
        if (oldVersion < 3) db.execSQL("CREATE TABLE IF NOT EXISTS unassigned_reads (read_id TEXT PRIMARY KEY, event_id INTEGER NOT NULL, card_json TEXT NOT NULL, source TEXT NOT NULL, created_at INTEGER NOT NULL)")
        if (oldVersion < 4) db.execSQL("CREATE TABLE IF NOT EXISTS edit_outbox (id INTEGER PRIMARY KEY AUTOINCREMENT, action TEXT NOT NULL, event_id INTEGER NOT NULL, target_id INTEGER NOT NULL, payload TEXT NOT NULL, created_at INTEGER NOT NULL, UNIQUE(action,event_id,target_id))")
        if (oldVersion < 5) {
            db.execSQL("CREATE TABLE IF NOT EXISTS local_ids(seq INTEGER PRIMARY KEY AUTOINCREMENT)")
            db.execSQL("CREATE TABLE IF NOT EXISTS id_map(local_id INTEGER PRIMARY KEY, remote_id INTEGER NOT NULL)")
        }
        if (oldVersion < 6) db.execSQL("CREATE TABLE IF NOT EXISTS course_maps (event_id INTEGER NOT NULL, course_id INTEGER NOT NULL, geometry_json TEXT NOT NULL, PRIMARY KEY(event_id,course_id))")
    }

    /**
     * CONFLICT_REPLACE on the (event_id, course_id) key keeps exactly one geometry per course, the
     * latest saved.
     */
    fun saveIofGeometry(eventId: Long, courseId: Long, json: String) { writableDatabase.insertWithOnConflict("course_maps", null, ContentValues().apply { put("event_id", eventId); put("course_id", courseId); put("geometry_json", json) }, SQLiteDatabase.CONFLICT_REPLACE) }
    fun iofGeometry(eventId: Long, courseId: Long): String? = readableDatabase.rawQuery("SELECT geometry_json FROM course_maps WHERE event_id=? AND course_id=?", arrayOf(eventId.toString(), courseId.toString())).use { if (it.moveToFirst()) it.getString(0) else null }
    fun deleteIofGeometry(eventId: Long, courseId: Long) { writableDatabase.delete("course_maps", "event_id=? AND course_id=?", arrayOf(eventId.toString(), courseId.toString())) }

    /**
     * Queues an edit and updates the cached snapshot in one transaction, so the queue and the
     * cache either both change or neither does. eventsValue, when given, also replaces the cache
     * entry under "events".
     */
    fun saveOfflineEdit(action: String, eventId: Long, targetId: Long, payload: String, cacheKey: String, cacheValue: String, eventsValue: String? = null) {
        // Local ids pass this check because they are large positive numbers. Any other action,
        // including the delete actions, throws IllegalArgumentException.
        require(eventId > 0 && targetId > 0 && action in setOf("event_save", "course_save", "participant_save"))
        val db = writableDatabase; db.beginTransaction()
        try {
            // Reads the pending payload for the same action, event and target, if any, before it
            // is replaced.
            val older = db.rawQuery("SELECT payload FROM edit_outbox WHERE action=? AND event_id=? AND target_id=?", arrayOf(action, eventId.toString(), targetId.toString())).use { if (it.moveToFirst()) it.getString(0) else null }
            // A pending edit for the same target is replaced, keeping its revision and operation key
            val coalescedPayload = if (older == null) payload else JSONObject(payload).put("revision", JSONObject(older).optLong("revision", -1L)).also { next ->
                JSONObject(older).optString("mobile_op_key").takeIf(String::isNotBlank)?.let { next.put("mobile_op_key", it) }
            }.toString()
            // REPLACE deletes the old row and inserts a new one, so the coalesced edit gets a new
            // id and created_at and moves behind other edits of the same action in edits().
            // Example: an older payload with revision 7 and key "k" plus a new payload with
            // revision 9 and no key stores revision 7 and key "k". If the older payload has no
            // revision, -1 is stored.
            db.insertWithOnConflict("edit_outbox", null, ContentValues().apply {
                put("action", action); put("event_id", eventId); put("target_id", targetId); put("payload", coalescedPayload); put("created_at", System.currentTimeMillis())
            }, SQLiteDatabase.CONFLICT_REPLACE)
            db.insertWithOnConflict("cache", null, ContentValues().apply { put("key", cacheKey); put("value", cacheValue) }, SQLiteDatabase.CONFLICT_REPLACE)
            eventsValue?.let { db.insertWithOnConflict("cache", null, ContentValues().apply { put("key", "events"); put("value", it) }, SQLiteDatabase.CONFLICT_REPLACE) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Counts queued edits of every action, saves and deletes alike.
     */
    fun pendingEdits(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM edit_outbox", null).use { it.moveToFirst(); it.getInt(0) }
    fun hasPendingEdits(eventId: Long): Boolean = readableDatabase.rawQuery("SELECT 1 FROM edit_outbox WHERE event_id=? LIMIT 1", arrayOf(eventId.toString())).use { it.moveToFirst() }
    data class EditRow(val id: Long, val action: String, val eventId: Long, val targetId: Long, val payload: String)
    /**
     * Ordering puts every event save before every course save, then participant saves, and then
     * deletes, which fall into the ELSE branch. Within a group the order is by id. This lets a
     * created event reach the server before the courses and participants that refer to it.
     */
    fun edits(): List<EditRow> = readableDatabase.rawQuery(
        "SELECT id,action,event_id,target_id,payload FROM edit_outbox ORDER BY CASE action WHEN 'event_save' THEN 0 WHEN 'course_save' THEN 1 WHEN 'participant_save' THEN 2 ELSE 3 END, id ASC", null
    ).use { c -> buildList { while (c.moveToNext()) add(EditRow(c.getLong(0), c.getString(1), c.getLong(2), c.getLong(3), c.getString(4))) } }
    /**
     * Removes one queued edit by row id after the server accepted it. Creations of local records
     * use acknowledgeCreated instead.
     */
    fun finishEdit(id: Long) { writableDatabase.delete("edit_outbox", "id=?", arrayOf(id.toString())) }
    /**
     * AUTOINCREMENT never reuses a seq, even after deletes. With seq from 1 to 999,999,999, the
     * first call returns 8_000_000_000_000_001 and the last allowed returns
     * 8_000_000_999_999_999.
     */
    fun nextLocalId(): Long {
        // putNull with "seq" as the null-column hack lets SQLite assign the next AUTOINCREMENT
        // value. Because seq is the INTEGER PRIMARY KEY, the returned row id is that value.
        val id = writableDatabase.insertOrThrow("local_ids", "seq", ContentValues().apply { putNull("seq") })
        // At or beyond this limit the offset id would pass the kdoc's upper bound, so the call
        // throws IllegalStateException and no id is handed out.
        if (id <= 0 || id >= 1_000_000_000L) error("Твърде много локални записи")
        // Example: seq 42 gives 8_000_000_000_000_042.
        return LOCAL_ID_BASE + id
    }
    fun isLocalId(id: Long): Boolean = id >= LOCAL_ID_BASE
    /**
     * Server ids are returned unchanged. A local id with no id_map entry yet is also returned as
     * given, so callers get a usable id either way. Example: 8_000_000_000_000_042 mapped to 915
     * returns 915.
     */
    fun resolveId(id: Long): Long = if (!isLocalId(id)) id else readableDatabase.rawQuery(
        "SELECT remote_id FROM id_map WHERE local_id=?", arrayOf(id.toString())
    ).use { if (it.moveToFirst()) it.getLong(0) else id }

    /**
     * Run after the server created the record behind queued edit editId. Every step shares one
     * transaction, so a failure leaves all tables as they were.
     */
    fun acknowledgeCreated(editId: Long, localId: Long, remoteId: Long) {
        // The remote id must be a positive server id and must not fall in the local range, or the
        // mapping could point at another local id.
        require(isLocalId(localId) && remoteId > 0 && !isLocalId(remoteId))
        val db = writableDatabase; db.beginTransaction()
        try {
            // The mapping is stored first so resolveId gives the server id even for ids kept
            // outside this database.
            db.insertWithOnConflict("id_map", null, ContentValues().apply { put("local_id", localId); put("remote_id", remoteId) }, SQLiteDatabase.CONFLICT_REPLACE)
            // The whole cache is copied into a list before rewriting, so the cursor is closed
            // before rows are deleted and inserted.
            val cache = db.rawQuery("SELECT key,value FROM cache", null).use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to c.getString(1)) } }
            for ((key, value) in cache) {
                // Cache values that are not JSON objects make replaceJson throw; runCatching keeps
                // such values unchanged instead of aborting.
                val replacedValue = runCatching { replaceJson(localId, remoteId, value) }.getOrDefault(value)
                val replacedKey = when (key) {
                    "event:$localId" -> "event:$remoteId"
                    "training_finished:$localId" -> "training_finished:$remoteId"
                    else -> key
                }
                // The row under the old key is deleted so the snapshot is not left under both the
                // local and the server id.
                if (replacedKey != key) db.delete("cache", "key=?", arrayOf(key))
                db.insertWithOnConflict("cache", null, ContentValues().apply { put("key", replacedKey); put("value", replacedValue) }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            for (table in listOf("edit_outbox", "outbox")) {
                val idColumn = if (table == "edit_outbox") "id" else "read_id"
                val rows = db.rawQuery("SELECT $idColumn,payload FROM $table", null).use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to c.getString(1)) } }
                // Unlike the cache, queued payloads go through replaceJson without runCatching, so
                // a payload that is not a JSON object throws and rolls back the whole
                // acknowledgement.
                for ((rowId, payload) in rows) db.update(table, ContentValues().apply { put("payload", replaceJson(localId, remoteId, payload)) }, "$idColumn=?", arrayOf(rowId))
            }
            // Besides the JSON, the id columns are rewritten too, so hasPendingEdits,
            // countUnassigned and similar queries find the rows under the server id.
            for (table in listOf("edit_outbox", "outbox", "unassigned_reads")) db.execSQL("UPDATE $table SET event_id=? WHERE event_id=?", arrayOf(remoteId, localId))
            db.execSQL("UPDATE edit_outbox SET target_id=? WHERE target_id=?", arrayOf(remoteId, localId))
            db.execSQL("UPDATE course_maps SET event_id=? WHERE event_id=?", arrayOf(remoteId, localId))
            db.execSQL("UPDATE course_maps SET course_id=? WHERE course_id=?", arrayOf(remoteId, localId))
            // The acknowledged creation edit is removed last, inside the same transaction, so it
            // cannot be sent a second time.
            db.delete("edit_outbox", "id=?", arrayOf(editId.toString()))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    // Rewrites numeric id fields equal to localId to remoteId anywhere in the JSON tree
    private fun replaceJson(localId: Long, remoteId: Long, json: String): String {
        // Only numbers under these keys are rewritten. A count or other number that happens to
        // equal localId under any other key keeps its value.
        val idKeys = setOf("id", "event_id", "course_id", "participant_id", "target_id", "runner_id", "parent_id")
        // Objects and arrays are changed in place. Array elements inherit the key of the array
        // that holds them, so for "course_id": [5, localId] the second element is rewritten.
        fun Any?.walk(key: String? = null): Any? = when (this) {
            is JSONObject -> { keys().asSequence().toList().forEach { put(it, opt(it).walk(it)) }; this }
            is JSONArray -> { for (i in 0 until length()) put(i, opt(i).walk(key)); this }
            is Number -> if (key in idKeys && this.toLong() == localId) remoteId else this
            else -> this
        }
        // The top level must be a JSON object; JSONObject throws for an array or for text that is
        // not JSON.
        return JSONObject(json).walk().toString()
    }

    /**
     * Records a course or participant deletion offline and stores the given snapshot under
     * "event:<eventId>", all in one transaction.
     */
    fun deleteOffline(action: String, eventId: Long, targetId: Long, updatedSnapshot: String) {
        require(action in setOf("course_delete", "participant_delete"))
        val db = writableDatabase; db.beginTransaction()
        try {
            val pendingSave = if (action == "course_delete") "course_save" else "participant_save"
            // A deleted course also loses its stored geometry.
            if (action == "course_delete") db.delete("course_maps", "event_id=? AND course_id=?", arrayOf(eventId.toString(), targetId.toString()))
            // A queued save for the same target is dropped, because the deletion supersedes it.
            db.delete("edit_outbox", "action=? AND event_id=? AND target_id=?", arrayOf(pendingSave, eventId.toString(), targetId.toString()))
            // A target with a local id never reached the server, so dropping its pending save is
            // enough and no delete is queued for it.
            if (!isLocalId(targetId)) db.insertWithOnConflict("edit_outbox", null, ContentValues().apply {
                put("action", action); put("event_id", eventId); put("target_id", targetId)
                put("payload", JSONObject().put("event_id", eventId).put("id", targetId).toString())
                put("created_at", System.currentTimeMillis())
            }, SQLiteDatabase.CONFLICT_REPLACE)
            db.insertWithOnConflict("cache", null, ContentValues().apply { put("key", "event:$eventId"); put("value", updatedSnapshot) }, SQLiteDatabase.CONFLICT_REPLACE)
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Returns true only when a new row was written. A read_id that is already held aside is
     * ignored and gives false.
     */
    fun rememberUnassigned(readId: String, eventId: Long, card: BtCard, source: String): Boolean {
        val punches = JSONArray().apply {
            card.punches.forEach { put(JSONObject().put("type", it.type).put("code", it.code).put("ms", it.ms)) }
        }
        // The card is stored as JSON with its number, family and punches; firstUnassigned and
        // listUnassigned parse back this shape.
        val json = JSONObject().put("number", card.number).put("family", card.family).put("punches", punches).toString()
        return writableDatabase.insertWithOnConflict("unassigned_reads", null, ContentValues().apply {
            put("read_id", readId); put("event_id", eventId); put("card_json", json); put("source", source); put("created_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_IGNORE) != -1L
    }

    /**
     * Only the oldest row of the event is parsed. If that row cannot be parsed, the result is null
     * even when newer rows exist.
     */
    fun firstUnassigned(eventId: Long): UnassignedRead? = readableDatabase.rawQuery(
        "SELECT read_id,card_json,source FROM unassigned_reads WHERE event_id=? ORDER BY created_at ASC", arrayOf(eventId.toString())
    ).use { c ->
        if (!c.moveToFirst()) return@use null
        runCatching {
            val json = JSONObject(c.getString(1)); val punches = json.getJSONArray("punches")
            UnassignedRead(c.getString(0), eventId,
                BtCard(
                    json.getLong("number"), json.getInt("family"),
                    List(punches.length()) { punches.getJSONObject(it).let { p -> BtPunch(p.getInt("type"), p.getInt("code"), p.getLong("ms")) } }
                ),
                c.getString(2))
        }.getOrNull()
    }
    /**
     * Rows whose card_json cannot be parsed are left out. read_id breaks ties between reads with
     * the same created_at.
     */
    fun listUnassigned(eventId: Long): List<UnassignedRead> = readableDatabase.rawQuery(
        "SELECT read_id,card_json,source FROM unassigned_reads WHERE event_id=? ORDER BY created_at ASC,read_id ASC", arrayOf(eventId.toString())
    ).use { c -> buildList {
        while (c.moveToNext()) runCatching {
            val json = JSONObject(c.getString(1)); val punches = json.getJSONArray("punches")
            add(UnassignedRead(c.getString(0), eventId, BtCard(json.getLong("number"), json.getInt("family"),
                List(punches.length()) { punches.getJSONObject(it).let { p -> BtPunch(p.getInt("type"), p.getInt("code"), p.getLong("ms")) } }), c.getString(2)))
        }
    } }
    fun countUnassigned(eventId: Long): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM unassigned_reads WHERE event_id=?", arrayOf(eventId.toString())).use { it.moveToFirst(); it.getInt(0) }
    fun removeUnassigned(readId: String) { writableDatabase.delete("unassigned_reads", "read_id=?", arrayOf(readId)) }
    fun countAllUnassigned(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM unassigned_reads", null).use { it.moveToFirst(); it.getInt(0) }

    /**
     * The flag lives in the cache as "1". Ids of 0 or below always read as not finished.
     */
    fun isTrainingFinished(id: Long): Boolean = id > 0 && cached("training_finished:$id") == "1"
    /**
     * Clearing deletes the key rather than storing another value, so only "1" ever marks a
     * finished training.
     */
    fun setTrainingFinished(id: Long, finished: Boolean) {
        require(id > 0)
        if (finished) cache("training_finished:$id", "1")
        else writableDatabase.delete("cache", "key=?", arrayOf("training_finished:$id"))
    }

    /**
     * Replaces any earlier value for the key.
     */
    fun cache(key: String, value: String) {
        writableDatabase.insertWithOnConflict(
            "cache", null, ContentValues().apply {
                put("key", key); put("value", value)
            }, SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    fun cached(key: String): String? = readableDatabase
        .rawQuery("SELECT value FROM cache WHERE key=?", arrayOf(key))
        .use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * Queues a card read for upload and returns true only when a new outbox row was written. A
     * read already marked sent, or already queued under the same read_id, gives false and changes
     * nothing.
     */
    fun enqueue(eventId: Long, readId: String, body: String): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The sent check and the insert share one transaction, so no markSent can land between
            // them.
            val alreadySent = db.rawQuery(
                "SELECT 1 FROM sent_reads WHERE read_id=?", arrayOf(readId)
            ).use { it.moveToFirst() }
            val created = if (!alreadySent) {
                db.insertWithOnConflict(
                    "outbox", null, ContentValues().apply {
                        put("read_id", readId); put("event_id", eventId)
                        put("payload", body); put("created_at", System.currentTimeMillis())
                    }, SQLiteDatabase.CONFLICT_IGNORE
                ) != -1L
            } else false
            db.setTransactionSuccessful()
            return created
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Counts card reads still waiting to be sent; edits are counted separately by pendingEdits.
     */
    fun pending(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM outbox", null).use {
        it.moveToFirst(); it.getInt(0)
    }

    /**
     * Returns (read_id, payload) pairs, oldest first.
     */
    fun pendingRows(): List<Pair<String, String>> = readableDatabase.rawQuery(
        "SELECT read_id,payload FROM outbox ORDER BY created_at ASC", null
    ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to c.getString(1)) } }

    /**
     * The read_id is recorded in sent_reads before its outbox row is removed, in one transaction,
     * so a later enqueue of the same read is rejected rather than sent twice.
     */
    fun markSent(readId: String) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.insertWithOnConflict(
                "sent_reads", null, ContentValues().apply {
                    put("read_id", readId); put("created_at", System.currentTimeMillis())
                }, SQLiteDatabase.CONFLICT_IGNORE
            )
            db.delete("outbox", "read_id=?", arrayOf(readId))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * The table and column list must match importPortable's, which requires every table here to be
     * present.
     */
    fun exportPortable(): JSONObject {
        val tables = linkedMapOf(
            "cache" to listOf("key", "value"),
            "local_ids" to listOf("seq"),
            "id_map" to listOf("local_id", "remote_id"),
            "edit_outbox" to listOf("id", "action", "event_id", "target_id", "payload", "created_at"),
            "outbox" to listOf("read_id", "event_id", "payload", "created_at"),
            "sent_reads" to listOf("read_id", "created_at"),
            "unassigned_reads" to listOf("read_id", "event_id", "card_json", "source", "created_at"),
            "course_maps" to listOf("event_id", "course_id", "geometry_json")
        )
        // Format name and version are the two values importPortable checks before reading anything
        // else.
        return JSONObject()
            .put("format", "eu.belritec.sitraining.phone_cloud").put("version", 2)
            .put("exported_ms", System.currentTimeMillis()).put("data", JSONObject().also { data ->
                tables.forEach { (table, fields) ->
                    data.put(table, JSONArray().also { rows ->
                        readableDatabase.rawQuery("SELECT ${fields.joinToString(",")} FROM $table", null).use { c ->
                            while (c.moveToNext()) rows.put(JSONObject().also { row ->
                                fields.forEachIndexed { i, f ->
                                    row.put(f, when (c.getType(i)) {
                                        // SQL NULL becomes JSON null so import can write it back
                                        // as NULL.
                                        Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
                                        // Integers are exported as numbers; any other column type
                                        // is read as a string.
                                        Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                                        else -> c.getString(i)
                                    })
                                }
                            })
                        }
                    })
                }
            })
    }

    /**
     * Throws IllegalArgumentException for a wrong format or version, a missing table or column,
     * more than 100,000 rows in one table, or a non-empty store.
     */
    fun importPortable(source: JSONObject) {
        if (source.optString("format") != "eu.belritec.sitraining.phone_cloud" || source.optInt("version") != 2)
            throw IllegalArgumentException("Неподдържан архив на чакащите синхронизация данни.")
        val tables = linkedMapOf(
            "cache" to listOf("key", "value"),
            "local_ids" to listOf("seq"),
            "id_map" to listOf("local_id", "remote_id"),
            "edit_outbox" to listOf("id", "action", "event_id", "target_id", "payload", "created_at"),
            "outbox" to listOf("read_id", "event_id", "payload", "created_at"),
            "sent_reads" to listOf("read_id", "created_at"),
            "unassigned_reads" to listOf("read_id", "event_id", "card_json", "source", "created_at"),
            "course_maps" to listOf("event_id", "course_id", "geometry_json")
        )
        // All rows are parsed and checked before the database is touched, so a malformed archive
        // fails without opening a transaction.
        val data = source.getJSONObject("data")
        val parsed = tables.mapValues { (table, fields) ->
            val rows = data.getJSONArray(table)
            // Example: 100,000 rows are accepted and 100,001 are refused.
            if (rows.length() > 100_000) throw IllegalArgumentException("Прекалено много записи: $table")
            List(rows.length()) { i ->
                rows.getJSONObject(i).also { row ->
                    fields.forEach { if (!row.has(it)) throw IllegalArgumentException("Липсва $table.$it") }
                }
            }
        }
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Import only into an empty store so existing data is never overwritten
            tables.keys.forEach { table ->
                val nonEmpty = db.rawQuery("SELECT 1 FROM $table LIMIT 1", null)
                    .use { it.moveToFirst() }
                // One non-empty table is enough to refuse the whole import.
                if (nonEmpty) throw IllegalArgumentException(
                    "В телефона вече има облачни данни ($table). За безопасност импортът е отказан; не изтривай съществуващи данни."
                )
            }
            // Rows with explicit seq values raise SQLite's AUTOINCREMENT counter for local_ids, so
            // nextLocalId continues after the highest imported seq instead of reissuing one.
            tables.forEach { (table, fields) ->
                parsed.getValue(table).forEach { row ->
                    val cv = ContentValues()
                    // Fields not listed for the table are ignored. Booleans, nested objects and
                    // arrays throw IllegalStateException, which ends the transaction without
                    // commit.
                    fields.forEach { f ->
                        when (val v = row.get(f)) {
                            JSONObject.NULL -> cv.putNull(f)
                            is Int -> cv.put(f, v); is Long -> cv.put(f, v)
                            is Double -> cv.put(f, v); is String -> cv.put(f, v)
                            else -> throw IllegalStateException("Невалиден тип в $table.$f")
                        }
                    }
                    // insertOrThrow turns a duplicate key or a constraint failure into an
                    // exception, so the import is all or nothing.
                    db.insertOrThrow(table, null, cv)
                }
            }
            db.setTransactionSuccessful()
        }
        finally { db.endTransaction() }
    }

    /**
     * 0 means no owner has been bound, including when the stored value is not a number.
     */
    fun ownerUserId(): Long = cached("owner_user_id")?.toLongOrNull() ?: 0
    /**
     * Only the first positive id is kept. Later calls, even with another user's id, leave the
     * stored owner unchanged.
     */
    fun bindOwnerUserId(id: Long) = if (id > 0 && ownerUserId() == 0L) cache("owner_user_id", id.toString()) else Unit
    /**
     * This deletes every cache entry, including the owner binding and training flags, but leaves
     * the queues, id_map and course geometry in place.
     */
    fun clearCache() { writableDatabase.delete("cache", null, null) }

    companion object {
        // Ids at or above this value are created offline and not yet known to the server
        const val LOCAL_ID_BASE = 8_000_000_000_000_000L
    }
}
