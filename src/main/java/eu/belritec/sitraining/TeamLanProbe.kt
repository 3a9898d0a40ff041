/*
 * Runs a line-based JSON exchange over TCP on a fixed LAN port between the organizer phone and the
 * other phones of one team session. On the organizer, start opens a server socket on the single
 * worker thread and answers one request per connection: a probe, a snapshot of the shared active
 * training, or a batch of raw reads that is imported and turned into results. Other phones use
 * probe, sendLatestReads, sendPendingReads and fetchTraining, each of which queues a
 * one-connection exchange on that same worker and checks that the reply carries the expected
 * protocol, session and organizer id. sendPendingReads keeps a checkpoint in SharedPreferences, so
 * an interrupted upload resumes after the last confirmed batch.
 */
package eu.belritec.sitraining

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque
import org.json.JSONObject

/**
 * Context is used only to open the checkpoint preferences; team supplies the session, device and
 * organizer ids that both the server and client sides compare against.
 */
internal class TeamLanProbe(
    private val team: TeamSessionSetup,
    private val safety: ReadoutSafetyStore,
    private val trainingDb: TrainingDb,
    context: Context
) {
    /**
     * Holds the open server socket while the accept loop runs, so pause() on another thread can
     * close it and unblock accept(); the loop's finally resets it to null.
     */
    @Volatile private var server: ServerSocket? = null
    /**
     * Set by start before its task is queued, so a second start call is refused even before the
     * socket is bound.
     */
    @Volatile private var active = false
    // Each start counts one; a loop that ends after a newer start leaves active to the newer one.
    @Volatile private var starts = 0
    /**
     * One thread runs the accept loop and every client exchange in turn; while the accept loop
     * runs, any later task waits in the queue until the loop ends.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Results from worker tasks reach callers through this main-thread handler; early validation
     * failures call the callback directly on the caller's thread instead.
     */
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Peers pairs the first 8 characters of a device id with the last time in milliseconds that an
     * accepted request came from it; events are newest first.
     */
    internal data class TeamDiagnostics(
        val listening: Boolean,
        val peers: List<Pair<String, Long>>,
        val reads: Long,
        val results: Long,
        val errors: Long,
        val events: List<String>
    )
    /**
     * Guards every diagnostics field below, because logEvent writes them from the worker while
     * diagnostics() may read them from any thread.
     */
    private val diagnosticsLock = Any()
    /**
     * Insertion-ordered: putting an existing key again keeps its original slot, so eviction
     * removes the earliest first-seen peer, not the least recently seen one.
     */
    private val recentPeers = LinkedHashMap<String, Long>()
    private var acceptedRawReads = 0L
    private var acceptedResults = 0L
    private var rejectedRequests = 0L
    /**
     * Oldest event first, trimmed to 15; diagnostics() reverses a copy for display.
     */
    private val diagnosticEvents = ArrayDeque<String>()

    /**
     * Listening is true only between the socket opening and the loop's finally; the lists are
     * copied so later events do not change a returned snapshot.
     */
    internal fun diagnostics(): TeamDiagnostics = synchronized(diagnosticsLock) {
        TeamDiagnostics(
            active && server != null,
            recentPeers.toList(),
            acceptedRawReads,
            acceptedResults,
            rejectedRequests,
            diagnosticEvents.toList().reversed()
        )
    }

    /**
     * Called only from worker code; counters grow by the given read and result numbers, and failed
     * marks one rejected request.
     */
    private fun logEvent(
        description: String,
        deviceId: String? = null,
        reads: Int = 0,
        results: Int = 0,
        failed: Boolean = false
    ) {
        synchronized(diagnosticsLock) {
            deviceId?.let {
                // Device ids are cut to 8 characters, so two devices sharing that prefix update
                // the same entry.
                recentPeers[it.take(8)] = System.currentTimeMillis()
                // Adding a 13th peer removes the first key, keeping at most 12.
                while (recentPeers.size > 12) recentPeers.remove(recentPeers.keys.first())
            }
            acceptedRawReads += reads
            acceptedResults += results
            if (failed) rejectedRequests++
            val time = SimpleDateFormat("", Locale.getDefault()).format(Date())
            diagnosticEvents.addLast(time + "" + description)
            // At most 15 events are kept; the 16th drops the oldest.
            while (diagnosticEvents.size > 15) diagnosticEvents.removeFirst()
        }
    }
    /**
     * Stores, per session and organizer, the highest local read id that the organizer has
     * confirmed importing.
     */
    private val checkpoints = context.applicationContext
        .getSharedPreferences("team_read_delivery_v1", Context.MODE_PRIVATE)
    /**
     * Set under synchronized(this) in sendPendingReads so only one pending upload runs at a time;
     * cleared in that task's finally.
     */
    @Volatile private var transferInProgress = false
    /**
     * Chosen by the caller; zero, or the id of a finished or absent training, makes training and
     * raw-transfer requests fail.
     */
    @Volatile var sharedTrainingId: Long = 0

    /**
     * Scans every interface for the first non-loopback site-local IPv4 address; no match or any
     * exception returns the same fallback text.
     */
    fun localIpv4(): String = try {
        NetworkInterface.getNetworkInterfaces()?.toList()
            ?.flatMap { it.inetAddresses.toList() }
            ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress && it.isSiteLocalAddress }
            ?.hostAddress ?: "не е открит"
    } catch (_: Exception) { "не е открит" }

    /**
     * Organizer only; a second call while active returns at once with a status and queues nothing.
     */
    fun start(onStatus: (String) -> Unit) {
        if (!team.isOrganizer) {
            onStatus("Само водещият телефон приема връзки.")
            return
        }
        if (active) {
            onStatus("Проверяващият сървър вече е включен.")
            return
        }
        active = true
        // Captures this start's number so the finally and error paths of an older loop do not
        // clear active or report errors for a newer start.
        val startNumber = ++starts
        worker.execute {
            try {
                // use closes the server socket when the loop exits; a bind failure goes to the
                // outer catch.
                ServerSocket(PORT).use { serverSocket ->
                    server = serverSocket
                    logEvent("Приемането е включено на порт $PORT")
                    ui.post {
                        onStatus("Готов за проверка на порт $PORT. IP: ${localIpv4()}")
                    }
                    // Clients are served strictly one at a time: the next accept happens only
                    // after the current reply is written and the client socket closed.
                    while (active) {
                        val accepted = try {
                            serverSocket.accept()
                        } catch (e: Exception) {
                            // A closed server socket after pause() ends the loop quietly.
                            if (active && startNumber == starts) throw e
                            break
                        }
                        // One request line per connection; the client socket closes after the
                        // reply or after a rejection.
                        accepted.use { client ->
                            var requestedProtocol = ""
                            var requestDeviceId = ""
                            try {
                                // Each blocking read on the client waits at most 4 seconds before
                                // throwing, which ends up in the rejection catch below.
                                client.soTimeout = 4000
                                val reader = client.getInputStream().bufferedReader()
                                // Caps the request at MAX_REQUEST_CHARS; a connection closed
                                // before any character yields null and is rejected.
                                val line = readBoundedLine(reader, MAX_REQUEST_CHARS)
                                    ?: throw IllegalArgumentException("Празна заявка")
                                val request = JSONObject(line)
                                // UUID.fromString throws on a malformed id, rejecting the request;
                                // toString then gives the canonical lowercase form used in the
                                // comparisons.
                                val requestSession = UUID.fromString(
                                    request.getString("session_id")
                                ).toString()
                                requestDeviceId = UUID.fromString(
                                    request.getString("device_id")
                                ).toString()
                                requestedProtocol = request.optString("protocol")
                                // Accepted only when the session matches and the sender is not
                                // this same device.
                                val correctSession =
                                    requestSession == team.sessionId &&
                                        requestDeviceId != team.deviceId
                                // A mismatch still gets a reply instead of an exception, so it is
                                // neither counted as rejected nor logged.
                                val response = if (!correctSession) {
                                    JSONObject()
                                        .put("protocol", requestedProtocol)
                                        .put("", false)
                                        .put(
                                            "error",
                                            "session mismatch"
                                        )
                                } else when (requestedProtocol) {
                                    "si-training-lan-probe-v1" -> {
                                        // Echoes session and organizer ids so the client can check
                                        // it reached the right organizer.
                                        JSONObject()
                                            .put("protocol", requestedProtocol)
                                            .put("session_id", team.sessionId)
                                            .put("organizer_id", team.deviceId)
                                            .put("", true)
                                    }
                                    "si-training-training-v1" -> {
                                        // The id must be positive and name an unfinished training
                                        // in the database; otherwise the exception skips writing
                                        // any reply, and the client sees end of stream.
                                        val trainingId = sharedTrainingId.takeIf { id ->
                                            id > 0 && trainingDb.trainings().any { it.id == id && !it.finished }
                                        } ?: throw IllegalArgumentException("Няма избрана АКТИВНА локална тренировка за споделяне")
                                        JSONObject()
                                            .put("protocol", requestedProtocol)
                                            .put("", true)
                                            .put("session_id", team.sessionId)
                                            .put("organizer_id", team.deviceId)
                                            .put("payload", TeamTrainingTransfer.snapshot(trainingDb, trainingId))
                                    }
                                    "si-training-raw-transfer-v1" -> {
                                        // The payload limit of 650,000 characters sits below the
                                        // 700,000 cap on the whole request line.
                                        val payload = request.getJSONObject("payload")
                                        if (payload.toString().length > 650_000) {
                                            throw IllegalArgumentException("Партидата е твърде голяма")
                                        }
                                        val trainingId = sharedTrainingId.takeIf { id ->
                                            id > 0 && trainingDb.trainings().any { it.id == id && !it.finished }
                                        } ?: throw IllegalArgumentException("Първо избери активна обща тренировка на водещия телефон.")
                                        // Raw reads are imported first and results derived from
                                        // the same payload second; if either throws, no reply is
                                        // written, so the sender does not advance its checkpoint.
                                        val report = safety.importJson(payload.toString())
                                        val results = TeamResultProcessor.accept(trainingDb, trainingId, payload)
                                        ui.post {
                                            onStatus("✅ Получени: ${report.reads} нови сурови прочита. Резултати: ${results.added}" + "" + "${results.duplicates} повторни, ${results.review} за проверка.")
                                        }
                                        JSONObject()
                                            .put("protocol", requestedProtocol)
                                            .put("", true)
                                            .put("session_id", team.sessionId)
                                            .put("organizer_id", team.deviceId)
                                            .put("added", report.reads)
                                            .put("results_added", results.added)
                                            .put("review", results.review)
                                    }
                                    else -> JSONObject()
                                        .put("protocol", requestedProtocol)
                                        .put("", false)
                                }
                                // Only accepted, session-matching requests are logged; for raw
                                // transfers the counters grow by the added numbers echoed in the
                                // reply.
                                if (correctSession && response.optBoolean("")) {
                                    if (requestedProtocol == "si-training-raw-transfer-v1") {
                                        logEvent(
                                            "Прочити от ${requestDeviceId.take(8)}: +${response.optInt("added")}, резултати +${response.optInt("results_added")}",
                                            requestDeviceId,
                                            reads = response.optInt("added"),
                                            results = response.optInt("results_added")
                                        )
                                    } else {
                                        logEvent(
                                            "Заявка ${requestedProtocol.take(35)}" + "" + requestDeviceId.take(8),
                                            requestDeviceId
                                        )
                                    }
                                }
                                // The reply is one UTF-8 line ending in a newline, which is what
                                // readBoundedLine on the client waits for.
                                client.getOutputStream().write((response.toString() + "\n").toByteArray(Charsets.UTF_8))
                                if (correctSession && requestedProtocol == "si-training-lan-probe-v1") {
                                    ui.post { onStatus("✅ Вторият телефон се свърза успешно (${client.inetAddress.hostAddress}). Данни не са прехвърлени.") }
                                }
                            } catch (e: Exception) {
                                // Exceptions without a message fall back to a generic reason.
                                val reason = e.localizedMessage ?: "невалидни данни"
                                logEvent("Отказана заявка: ${reason.take(100)}", failed = true)
                                ui.post {
                                    onStatus("⚠️ Отхвърлена заявка: $reason")
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Reached on a bind failure or an accept error rethrown for the current start;
                // nothing is reported after pause() or a newer start.
                if (active && startNumber == starts) ui.post { onStatus("⛔ Не може да се отвори порт $PORT: ${e.localizedMessage}") }
            } finally {
                server = null
                // Only the latest start may clear active, so a newer start keeps its flag when an
                // older loop finishes.
                if (startNumber == starts) active = false
                logEvent("Приемането е изключено")
            }
        }
    }

    /**
     * Client side; only a non-organizer with a session may probe, and the host must pass
     * isValidLanIpv4 before any socket work.
     */
    fun probe(host: String, onStatus: (String) -> Unit) {
        if (team.isOrganizer || team.sessionId == null) {
            onStatus("Първо приеми покана на втория телефон.")
            return
        }
        val normalizedHost = host.trim()
        if (!isValidLanIpv4(normalizedHost)) {
            onStatus("")
            return
        }
        worker.execute {
            val message = try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(normalizedHost, PORT), 4000)
                    socket.soTimeout = 4000
                    val request = JSONObject()
                        .put("protocol", "si-training-lan-probe-v1")
                        .put("session_id", team.sessionId)
                        .put("device_id", team.deviceId)
                    socket.getOutputStream().write((request.toString() + "\n").toByteArray(Charsets.UTF_8))
                    // A probe reply is small, so anything over 2048 characters is refused.
                    val line = readBoundedLine(
                        socket.getInputStream().bufferedReader(),
                        2048
                    ) ?: throw IllegalStateException("Няма отговор")
                    val response = JSONObject(line)
                    // All four fields must match, including the organizer id saved when joining; a
                    // correct protocol from another session still counts as a mismatch.
                    if (
                        response.optString("protocol") == "si-training-lan-probe-v1" &&
                        response.optBoolean("") &&
                        response.optString("session_id") == team.sessionId &&
                        response.optString("organizer_id") == team.organizerId
                    ) "✅ Връзката е проверена. Сесията съвпада. Не са обменяни резултати."
                    else "⛔ Отговорът не съвпада с екипната сесия."
                }
            } catch (e: Exception) {
                "⛔ Неуспешна връзка: ${e.localizedMessage}"
            }
            ui.post { onStatus(message) }
        }
    }

    /**
     * Sends one batch from teamReadBatch with no checkpoint, so repeated calls may send the same
     * reads again.
     */
    fun sendLatestReads(host: String, onStatus: (String) -> Unit) {
        if (team.isOrganizer || team.sessionId == null) {
            onStatus("Само допълнителен телефон изпраща прочити.")
            return
        }
        val normalizedHost = host.trim()
        if (!isValidLanIpv4(normalizedHost)) {
            onStatus("")
            return
        }
        worker.execute {
            val message = try {
                // The batch string is parsed once to count reads and again to embed it in the
                // request.
                val batch = safety.teamReadBatch()
                val items = JSONObject(batch)
                    .getJSONObject("data")
                    .getJSONArray("raw_reads")
                if (items.length() <= 0) {
                    throw IllegalArgumentException("Няма прочити за изпращане.")
                }
                val request = JSONObject()
                    .put("protocol", "si-training-raw-transfer-v1")
                    .put("session_id", team.sessionId)
                    .put("device_id", team.deviceId)
                    .put("payload", JSONObject(batch))
                    .toString()
                // Uses the same limit the server enforces, so an oversized batch fails here before
                // connecting.
                if (request.length > MAX_REQUEST_CHARS) {
                    throw IllegalArgumentException("Прочитите са твърде големи за една партида.")
                }
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(normalizedHost, PORT), 4000)
                    // Longer read timeout than the probe because the organizer imports and
                    // processes results before replying.
                    socket.soTimeout = 7000
                    socket.getOutputStream().write((request + "\n").toByteArray(Charsets.UTF_8))
                    val line = readBoundedLine(socket.getInputStream().bufferedReader(), 4096)
                        ?: throw IllegalStateException("Не е получено потвърждение от водещия телефон.")
                    val response = JSONObject(line)
                    if (response.optString("protocol") != "si-training-raw-transfer-v1" ||
                        !response.optBoolean("") ||
                        response.optString("session_id") != team.sessionId ||
                        response.optString("organizer_id") != team.organizerId
                    ) {
                        throw IllegalArgumentException("Водещият не потвърди приемането.")
                    }
                    "✅ Предадени ${items.length()} прочита; ${
                        response.optInt("added")
                    } нови при водещия; ${
                        response.optInt("results_added")
                    } резултата в класирането; ${
                        response.optInt("review")
                    } за проверка. Локалните копия са запазени."
                }
            } catch (e: Exception) {
                "⛔ Прехвърлянето не е потвърдено: ${e.localizedMessage}. Прочитите остават на телефона."
            }
            ui.post { onStatus(message) }
        }
    }

    /**
     * Needs the organizer id too, because the checkpoint key includes it.
     */
    fun sendPendingReads(host: String, onStatus: (String) -> Unit) {
        if (team.isOrganizer || team.sessionId == null || team.organizerId == null) {
            onStatus("Първо се присъедини към водещия телефон.")
            return
        }
        val normalizedHost = host.trim()
        if (!isValidLanIpv4(normalizedHost)) {
            onStatus("Невалиден IP адрес на водещия.")
            return
        }
        // The check and set happen together under the lock, so of two concurrent callers only one
        // proceeds; the other returns silently without a callback.
        synchronized(this) {
            if (transferInProgress) return
            transferInProgress = true
        }
        // Joining a different session or organizer gives a new key that starts from 0, so all
        // local reads count as pending again.
        val checkpointKey = "confirmed_${team.sessionId}_${team.organizerId}"

        worker.execute {
            val message = try {
            var confirmedLocalId = checkpoints.getLong(checkpointKey, 0L)
            var sentReads = 0
            var batches = 0
            // Counts reads above the current confirmed id; used in both the success and failure
            // messages.
            fun pending(): Int = safety.countPendingAfter(confirmedLocalId)
            try {
                // At most 20 batches per call; whatever remains stays pending for the next call.
                while (batches < 20) {
                    // Returns the reads after the given id plus the highest local id among them,
                    // which becomes the next checkpoint once confirmed.
                    val (batch, highestLocalId) = safety.teamPendingBatch(confirmedLocalId)
                    val items = JSONObject(batch)
                        .getJSONObject("data")
                        .getJSONArray("raw_reads")
                    // An empty batch means everything up to the checkpoint is confirmed, so the
                    // loop ends.
                    if (items.length() == 0) break
                    val request = JSONObject()
                        .put("protocol", "si-training-raw-transfer-v1")
                        .put("session_id", team.sessionId)
                        .put("device_id", team.deviceId)
                        .put("payload", JSONObject(batch))
                        .toString()
                    if (request.length > MAX_REQUEST_CHARS) {
                        throw IllegalArgumentException(
                            "Твърде голяма партида; прочитите са запазени."
                        )
                    }
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress(normalizedHost, PORT), 4000)
                        // A 10-second read timeout per batch allows for the organizer's import
                        // before it replies.
                        socket.soTimeout = 10000
                        socket.getOutputStream().write(
                            (request + "\n").toByteArray(Charsets.UTF_8)
                        )
                        val reply = readBoundedLine(
                            socket.getInputStream().bufferedReader(),
                            4096
                        ) ?: throw IllegalStateException(
                            "Няма потвърждение от водещия телефон"
                        )
                        val response = JSONObject(reply)
                        if (
                            !response.optBoolean("") ||
                            response.optString("protocol") != "si-training-raw-transfer-v1" ||
                            response.optString("session_id") != team.sessionId ||
                            response.optString("organizer_id") != team.organizerId
                        ) {
                            throw IllegalArgumentException("Водещият не потвърди приемането")
                        }
                    }
                    // Durable advance only after the organizer confirms import.
                    if (!checkpoints.edit().putLong(checkpointKey, highestLocalId).commit()) {
                        throw IllegalStateException(
                            "Неуспешен запис на потвърждението"
                        )
                    }
                    batches += 1
                    sentReads += items.length()
                    // Example: with checkpoint 0 and a confirmed batch whose highest id is 50, 50
                    // is stored; if the next batch breaks, the next call resumes after 50.
                    confirmedLocalId = highestLocalId
                }
                "✅ Потвърдени $sentReads прочита ($batches партиди). Чакащи: ${pending()}. Локалните копия са запазени."
            } catch (e: Exception) {
                "⚠️ Връзката прекъсна: ${e.localizedMessage}. Потвърдени в този опит: $sentReads. Чакащи: ${pending()}. Ще се продължи от последното потвърдение."
            }
            } finally {
                // Cleared even when the run fails, so a later call can try again.
                transferInProgress = false
            }
            ui.post { onStatus(message) }
        }
    }

    /**
     * Uses the same key format as sendPendingReads, so it reports what the next call would still
     * send.
     */
    fun pendingReadCount(): Int {
        val key = "confirmed_${team.sessionId}_${team.organizerId}"
        return safety.countPendingAfter(checkpoints.getLong(key, 0L))
    }

    /**
     * On success the callback gets the snapshot and its description; on any failure, null and the
     * exception text.
     */
    fun fetchTraining(host: String, onResult: (JSONObject?, String) -> Unit) {
        if (team.isOrganizer || team.sessionId == null) {
            onResult(null, "Невалиден адрес или екипна сесия")
            return
        }
        val normalizedHost = host.trim()
        if (!isValidLanIpv4(normalizedHost)) {
            onResult(null, "Невалиден адрес или екипна сесия")
            return
        }
        worker.execute {
            var snapshot: JSONObject? = null
            val message = try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(normalizedHost, PORT), 4000)
                    socket.soTimeout = 7000
                    val request = JSONObject()
                        .put("protocol", "si-training-training-v1")
                        .put("session_id", team.sessionId)
                        .put("device_id", team.deviceId)
                    socket.getOutputStream()
                        .write((request.toString() + "\n").toByteArray(Charsets.UTF_8))
                    // Allows a reply of up to 500,000 characters, since it carries the whole
                    // training snapshot.
                    val reply = readBoundedLine(
                        socket.getInputStream().bufferedReader(),
                        500_000
                    ) ?: throw IllegalStateException("Няма отговор")
                    val response = JSONObject(reply)
                    if (
                        response.optBoolean("") &&
                        response.optString("protocol") == "si-training-training-v1" &&
                        response.optString("session_id") == team.sessionId &&
                        response.optString("organizer_id") == team.organizerId
                    ) {
                        // The snapshot is set only after all four reply fields check out;
                        // otherwise it stays null.
                        snapshot = response.getJSONObject("payload")
                        TeamTrainingTransfer.description(snapshot!!)
                    } else {
                        throw IllegalArgumentException("Водещият не потвърди тренировката")
                    }
                }
            } catch (e: Exception) {
                "${e.localizedMessage}"
            }
            ui.post { onResult(snapshot, message) }
        }
    }

    /**
     * Clearing active before closing the socket makes the accept exception end the loop quietly;
     * the worker stays usable for a later start.
     */
    fun pause() {
        active = false
        try { server?.close() } catch (_: Exception) {}
    }

    /**
     * After shutdownNow, neither start nor the client methods can queue more work on this
     * instance.
     */
    fun stop() {
        pause()
        worker.shutdownNow()
    }

    companion object {
        /**
         * Applies both to the request line the server reads and to the client's check before
         * sending a batch.
         */
        private const val MAX_REQUEST_CHARS = 700_000
        const val PORT = 18787

        // Reads one newline-terminated line, refusing lines longer than maxChars.
        @Throws(IOException::class)
        internal fun readBoundedLine(reader: BufferedReader, maxChars: Int): String? {
            val builder = StringBuilder()
            while (true) {
                val read = reader.read()
                if (read == -1) {
                    // Trailing text without a newline is still returned; an immediate end of
                    // stream gives null.
                    return if (builder.isEmpty()) null else builder.toString()
                }
                // The newline itself is not included in the result.
                if (read == '\n'.code) {
                    return builder.toString().trimEnd(*charArrayOf())
                }
                if (builder.length >= maxChars) {
                    throw IllegalArgumentException("Мрежовото съобщение надвишава допустимия размер")
                }
                // The reader has already decoded bytes into characters, so each read is one
                // character.
                builder.append(read.toChar())
            }
        }
    }
}
