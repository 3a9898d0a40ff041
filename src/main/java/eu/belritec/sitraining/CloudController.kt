/*
 * Turns SI card reads into locally queued results, keeps a list of reads that still need review,
 * stores offline edits to events, courses and participants, and pushes all of it to the site on
 * request. Each piece of state is a Compose state property. Cache writes for reads run on
 * readWorker and network calls run on worker, and both post their outcome back through the main
 * Handler. A read goes from onCard either to recordRead, which enqueues a result payload, or to
 * deferRead, which stores it for review. The review methods later settle those rows through
 * recordRead or queueManualStatus. Edits land in the cache first, and syncAll sends them in order,
 * swapping locally created ids for the ids the site returns.
 */
package eu.belritec.sitraining

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.Executors

class CloudController(context: Context) {
    /**
     * Both stores get the application context, so the controller does not keep an Activity alive.
     */
    private val vault = CloudTokenVault(context.applicationContext)
    private val cache = CloudStore(context.applicationContext)
    /**
     * The lambda reads the token from vault at the moment of each request, not once at
     * construction, so clearing the vault in logout affects later calls.
     */
    private val api = CloudApi { vault.load() }
    private val connectivity = context.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Network work (syncAll, refresh, login, logout) queues on this single thread, so these tasks
     * never overlap and run in submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Card reads are persisted on their own single thread, so a slow sync on worker does not hold
     * them up, and reads are written in the order they arrive.
     */
    private val readWorker = Executors.newSingleThreadExecutor()
    /**
     * Every background task publishes its state changes through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by close. Once it is set, onCard and syncAll return at once.
     */
    @Volatile private var closing = false

    /**
     * True when a token is stored or when an event list was cached earlier, so a device that
     * already has offline data opens in local mode without logging in.
     */
    var signedIn by mutableStateOf(vault.load() != null || cache.cached("events") != null)
        private set
    /**
     * Starts true only in the case where the session is signed in through cached data alone, with
     * no stored token.
     */
    var needsReauth by mutableStateOf(vault.load() == null && signedIn); private set
    /**
     * Differs from signedIn: local mode can be signed in without a token, but only a stored token
     * links the device to the site.
     */
    val linkedToSite: Boolean get() = vault.load() != null
    /**
     * Returns false when there is no active network, no capabilities, no INTERNET capability, or
     * when the query throws. It checks what the network declares, not whether the site can be
     * reached.
     */
    private fun online(): Boolean = try {
        val network = connectivity.activeNetwork; val caps = network?.let { connectivity.getNetworkCapabilities(it) }
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
    } catch (_: Throwable) { false }
    var busy by mutableStateOf(false); private set
    var message by mutableStateOf(""); private set
    var events by mutableStateOf(emptyList<CloudEvent>()); private set
    var snapshot by mutableStateOf<CloudSnapshot?>(null); private set
    /**
     * 0 means no event is open. Local ids and site ids both flow through here.
     */
    var activeId by mutableLongStateOf(0L); private set
    /**
     * Derived from the cache's finished flags, and only for ids present in events.
     * updateFinishedIds must run after events changes.
     */
    var finishedEventIds by mutableStateOf(emptySet<Long>()); private set
    private fun updateFinishedIds() { finishedEventIds = events.filter { cache.isTrainingFinished(it.id) }.map { it.id }.toSet() }
    fun isEventFinished(id: Long): Boolean = finishedEventIds.contains(id)
    /**
     * Opens the first unfinished event in list order. For events [5 finished, 9, 12] it picks 9.
     * When all events are finished, activeId becomes 0, snapshot stays null and the review list is
     * empty.
     */
    private fun chooseOpenEvent() {
        updateFinishedIds()
        activeId = events.firstOrNull { it.id !in finishedEventIds }?.id ?: 0L
        // snapshot is cleared before loading, so a missing or unreadable cache entry leaves no
        // snapshot from the previous event visible.
        snapshot = null; reloadUnknown(activeId); if (activeId > 0L) loadSnapshotFromCache(activeId)
    }
    /**
     * Ignored while busy or for an id not in events. Only the finished flag in the cache changes;
     * queued results stay as they are.
     */
    fun finishEvent(id: Long) {
        if (busy || events.none { it.id == id }) return
        cache.setTrainingFinished(id, true)
        // Finishing the open event disarms readout and moves on to the next open event. Finishing
        // any other event only refreshes the set.
        if (id == activeId) { armed = false; chooseOpenEvent() } else updateFinishedIds()
        message = "Тренировката е приключена на телефона. Резултатите са запазени."
    }
    /**
     * Clears the flag, then reopens the event through selectEvent. selectEvent returns early when
     * the id is already active.
     */
    fun resumeEvent(id: Long) {
        if (busy || events.none { it.id == id }) return
        cache.setTrainingFinished(id, false); updateFinishedIds(); selectEvent(id)
        message = "Тренировката е възобновена на телефона."
    }
    /**
     * Reloads the cached snapshot together with pending local results for the open event. Does
     * nothing when no event is open or the open event is finished.
     */
    fun refreshLocalLive() { if (activeId > 0L && !isEventFinished(activeId)) loadSnapshotFromCache(activeId) }
    /** Portable offline backup на локалните данни. */
    fun exportOfflineData(): JSONObject = cache.exportPortable()
    /**
     * Throws IllegalStateException while busy. After the import it rebuilds the event list, picks
     * an open event and recounts both queues, without contacting the site.
     */
    fun restoreOfflineData(data: JSONObject) {
        if (busy) error("Изчакай текущата операция да завърши.")
        cache.importPortable(data)
        events = cache.cached("events")?.let { cloudEvents(JSONObject(it)) }.orEmpty(); chooseOpenEvent()
        pendingCount = cache.pending(); pendingEdits = cache.pendingEdits()
        message = "✅ Локалните данни за сайта са възстановени. Няма автоматично изпращане."
    }
    /** Необработените карти на текущата тренировка. */
    var unknownCount by mutableIntStateOf(0); private set
    /**
     * The unassigned reads of the open event as last loaded from the cache. unknownCount mirrors
     * its size.
     */
    var reviewRows by mutableStateOf(emptyList<UnassignedRead>()); private set
    var reviewListOpen by mutableStateOf(false); private set
    /**
     * Counts of queued results and queued edits, refreshed from the cache after each write and
     * each sync.
     */
    var pendingCount by mutableIntStateOf(cache.pending()); private set
    var pendingEdits by mutableIntStateOf(cache.pendingEdits()); private set
    /**
     * When false, onCard shows the read and offers a slip but stores nothing.
     */
    var armed by mutableStateOf(true); private set
    var cardMessage by mutableStateOf("Постави SI-карта"); private set
    var lastCard by mutableStateOf<BtCard?>(null); private set
    var lastReceipt by mutableStateOf<PrintReceipt?>(null); private set
    var lastUnassignedReceipt by mutableStateOf<PrintReceipt?>(null); private set
    /**
     * While true, onCard only captures the card's SI into registrationSi and records nothing.
     */
    var registeringCard by mutableStateOf(false); private set
    var registrationSi by mutableStateOf(""); private set
    /**
     * The unassigned read that the review dialog acts on. The resolve, status and discard methods
     * all return at once when it is null.
     */
    var pendingUnknown by mutableStateOf<UnassignedRead?>(null); private set
    var showUnknownRegistration by mutableStateOf(false); private set
    var unknownError by mutableStateOf(""); private set
    /**
     * Incremented in onCard for every read that reaches the recording checks. Background callbacks
     * compare the value they captured, so only the newest read updates cardMessage and the
     * receipts.
     */
    private var readSequence = 0L
    /**
     * Set only through setReadoutVisible and close. While it is false, onCard never records a
     * read.
     */
    private var readoutVisible = false

    /**
     * The card message follows the new armed value.
     */
    fun changeAutoReadout(value: Boolean) {
        armed = value; cardMessage = if (armed) "Готов за прочит" else "Автоматичният запис е изключен"
    }

    /**
     * Reloads and re-arms only on a hidden-to-visible transition. Hiding just records the flag, so
     * a second call with true changes nothing.
     */
    fun setReadoutVisible(visible: Boolean) {
        val opened = visible && !readoutVisible; readoutVisible = visible
        // Reads staged meanwhile (team mode) reach the review list and its count on opening.
        if (opened) reloadUnknown(activeId)
        if (opened && activeId > 0L && !isEventFinished(activeId)) {
            armed = true; if (cardMessage == "Автоматичният запис е изключен") cardMessage = "Готов за прочит"
        }
    }

    /**
     * Re-arms like setReadoutVisible, but leaves the review list alone, and only when readout is
     * already visible.
     */
    fun resumeReadout() {
        if (readoutVisible && activeId > 0L && !isEventFinished(activeId)) {
            armed = true; if (cardMessage == "Автоматичният запис е изключен") cardMessage = "Готов за прочит"
        }
    }

    /**
     * Starting a registration clears the SI captured last time.
     */
    fun setRegistering(value: Boolean) { registeringCard = value; if (value) registrationSi = "" }
    /**
     * Ignored unless a registration is in progress. A number of 0 or below is ignored.
     */
    fun onCardNumber(number: Long) { if (registeringCard && number > 0) { registrationSi = number.toString(); cardMessage = "SI $number" } }
    /**
     * Leaves registrationSi as captured, so the form can still use it.
     */
    fun clearRegistrationCapture() { registeringCard = false }
    /**
     * Only hides the dialog. The read stays in the cache's unassigned list.
     */
    fun postponeUnknownRegistration() { showUnknownRegistration = false; cardMessage = "Непозната карта — запазена за регистрация" }
    fun reopenUnknownRegistration() { openReviewList() }
    /**
     * Resets the review UI. The first row becomes pendingUnknown, the list and the dialog close,
     * and the error is cleared. An id of 0 empties everything.
     */
    private fun reloadUnknown(id: Long) {
        reviewRows = if (id > 0L) cache.listUnassigned(id) else emptyList()
        pendingUnknown = reviewRows.firstOrNull(); unknownCount = reviewRows.size
        reviewListOpen = false; showUnknownRegistration = false; unknownError = ""
    }
    /**
     * Reloads rows from the cache but keeps pendingUnknown as it was.
     */
    fun openReviewList() {
        reviewRows = if (activeId > 0L) cache.listUnassigned(activeId) else emptyList(); unknownCount = reviewRows.size
        reviewListOpen = true; showUnknownRegistration = false
    }
    fun closeReviewList() { reviewListOpen = false }
    /**
     * Looks only in reviewRows as already loaded. An unknown readId returns with nothing changed.
     */
    fun openReview(readId: String) {
        pendingUnknown = reviewRows.find { it.readId == readId } ?: return
        showUnknownRegistration = true; reviewListOpen = false; unknownError = ""
    }
    /**
     * Uses the snapshot only when it belongs to the read's event. The course is taken from route
     * recognition first, then from the course of the single participant with this SI. When neither
     * matches, or several participants share the SI, propose receives null codes.
     */
    fun reviewSuggestion(item: UnassignedRead): ReviewProposal {
        val current = snapshot?.takeIf { it.event.id == item.eventId }
        val courses = current?.courses.orEmpty()
        val route = recognizedRoute(item.card, current)
        val participantCourseId = current?.let {
            it.participants.singleOrNull { runner -> runner.si == item.card.number.toString() }?.courseId
        } ?: 0L
        val course = courses.find { it.id == route.courseId } ?: courses.find { it.id == participantCourseId }
        return ReviewReadoutLogic.propose(item.card, course?.controls?.let(ResultLogic::parseCourseCodes))
    }
    /**
     * Does nothing without a pending read or while busy. The dialog stays open while other rows
     * remain, showing the next one.
     */
    fun discardUnknownRead() {
        val item = pendingUnknown ?: return
        if (busy) return
        cache.removeUnassigned(item.readId)
        reviewRows = cache.listUnassigned(activeId); pendingUnknown = reviewRows.firstOrNull(); unknownCount = reviewRows.size
        showUnknownRegistration = pendingUnknown != null; unknownError = ""; cardMessage = "Неприсвоеният прочит е премахнат"
    }

    /**
     * Compares the card's punch codes, in order, with every course of the given snapshot. With no
     * snapshot the course list is empty.
     */
    fun recognizedRoute(card: BtCard, current: CloudSnapshot? = snapshot): RouteRecognition.Match {
        val courses = current?.courses.orEmpty().map { RouteRecognition.Course(it.id, it.controls, it.format) }
        return RouteRecognition.find(courses, card.controls.map { it.code })
    }

    /**
     * Skips a slip with the same key offered within 2500 ms. With the same key at 1000 ms and
     * again at 3000 ms, the difference is 2000, so it is skipped; at 4000 ms the difference is
     * 3000, so it is offered again. The dedupe fields advance even when no callback is set.
     */
    private fun offerUnassignedPrint(slip: PrintReceipt) {
        val now = SystemClock.elapsedRealtime()
        if (lastUnassignedPrintedId != slip.key || now - lastUnassignedPrintedAt > 2500L) {
            lastUnassignedPrintedId = slip.key; lastUnassignedPrintedAt = now; onUnassignedReceipt?.invoke(slip)
        }
    }

    /**
     * Runs on readWorker. The row is stored under readId, so repeated reads of the same card in
     * the same event share one review entry.
     */
    private fun deferRead(card: BtCard, source: String, eventId: Long, sequence: Long, explanation: String) {
        readWorker.execute {
            try {
                val readId = readId(eventId, card)
                cache.rememberUnassigned(readId, eventId, card, source)
                // Falls back to a fixed label when the snapshot belongs to another event.
                val eventName = snapshot?.takeIf { it.event.id == eventId }?.event?.name ?: "SI Training"
                val slip = UnassignedSlip.from(card, eventName, readId)
                val rows = cache.listUnassigned(eventId)
                val first = rows.firstOrNull()
                val count = rows.size
                // The post is dropped when the user has switched events in the meantime. The
                // message and slip follow only the newest read, but the print offer is made for
                // every deferred read.
                main.post {
                    if (activeId != eventId) return@post
                    reviewRows = rows; pendingUnknown = first; unknownCount = count
                    showUnknownRegistration = false; unknownError = ""
                    if (readSequence == sequence) {
                        cardMessage = "SI ${card.number} · $explanation"
                        lastUnassignedReceipt = slip
                    }
                    offerUnassignedPrint(slip)
                }
            } catch (_: Exception) {
                // A failed store leaves the review list untouched and reports only while the same
                // event is open.
                main.post {
                    if (activeId == eventId) {
                        cardMessage = "Неуспешно запазване на прочита за проверка."
                    }
                }
            }
        }
    }

    /**
     * Checks run in a fixed order: the closing flag, registration capture, the visibility and
     * event gates, a snapshot for the event, the armed flag, and then participant matching.
     */
    fun onCard(card: BtCard, source: String) {
        if (closing) return
        // Only the exact string "BSM8-USB mini" maps to bsm8_usb. Any other source, including an
        // empty one, is stored as reader_bt.
        val cleanSource = if (source == "BSM8-USB mini") "bsm8_usb" else "reader_bt"
        if (registeringCard) {
            registrationSi = card.number.toString(); cardMessage = "SI ${card.number}"; return
        }
        // Receipts from the previous read are cleared before any early return, so a stale receipt
        // never sits beside a new card.
        lastCard = card
        lastReceipt = null
        lastUnassignedReceipt = null
        // Registration captures return before this line, so they do not advance the sequence.
        val sequence = ++readSequence
        val eventId = activeId
        // In each of these cases the read is only shown and nothing is stored, not even in the
        // review list.
        if (!readoutVisible || !signedIn || eventId <= 0L || isEventFinished(eventId)) {
            cardMessage = "SI ${card.number} · прочетена, без запис"
            return
        }
        // activeId and snapshot can disagree briefly, for example right after selectEvent finds no
        // cached copy. The read is then dropped with a message.
        val current = snapshot?.takeIf { it.event.id == eventId }
                ?: run { cardMessage = "Няма заредена тренировка"; return }
        cardMessage = "SI ${card.number} · прочетена"
        // A disarmed read gets a printable slip keyed by the same readId as a recorded read would
        // get, but nothing is written to the cache.
        if (!armed) {
            cardMessage = "SI ${card.number} · прочетена, без запис"
            val slip = UnassignedSlip.from(card, current.event.name, readId(eventId, card))
            lastUnassignedReceipt = slip
            offerUnassignedPrint(slip)
            return
        }
        // Matches on exact decimal string equality: card 123456 matches si "123456" but not
        // "0123456".
        val runners = current.participants.filter { it.si == card.number.toString() }
        if (runners.isEmpty()) {
            deferRead(card, cleanSource, eventId, sequence, "въведи участник")
            return
        }
        // Two participants with one SI cannot be resolved automatically, so the read waits for
        // review.
        if (runners.size > 1) {
            deferRead(card, cleanSource, eventId, sequence, "повторен SI номер — нужна е проверка")
            return
        }
        recordRead(card, cleanSource, current, sequence)
    }

    /**
     * A name-based UUID (version 3) of the event id and the card fingerprint. It is deterministic,
     * so reading the same card again in the same event gives the same id, and the same card in
     * another event gives a different id.
     */
    private fun readId(eventId: Long, card: BtCard): String {
        val value = "SI-TRAINING|$eventId|${ReadoutLogic.fingerprint(card)}"
        return java.util.UUID.nameUUIDFromBytes(value.toByteArray(Charsets.UTF_8)).toString()
    }

    /**
     * Returns true once the write has been handed to readWorker, not once it has succeeded.
     * Returns false when the decision refuses the read, when no single runner matches, or when
     * start, finish or elapsed time is missing. Those last three cases set no message and defer
     * nothing.
     */
    private fun recordRead(
            card: BtCard,
            source: String,
            current: CloudSnapshot,
            sequence: Long = readSequence,
            manualCourseId: Long = 0L,
            autoPrintOnSave: Boolean = true,
            reviewedId: String = readId(current.event.id, card)
    ): Boolean {
        val runners = current.participants.filter { it.si == card.number.toString() }
        val runner = runners.singleOrNull()

        // A manualCourseId of 0 leaves the route choice to the logic. A positive value is the
        // course picked in review.
        val decision =
                AutomaticReadoutLogic.decide(
                        cardNumber = card.number,
                        durationSeconds = ReadoutLogic.durationSeconds(card),
                        validSplits = ReadoutLogic.splits(card).isNotEmpty(),
                        matchingRunnerIds = runners.map { it.id },
                        assignedRoutes = current.participants.associate { it.id to it.courseId },
                        courseCodesById = current.courses.associate { it.id to it.controls },
                        observed = card.controls.map { it.code },
                        courseFormatById = current.courses.associate { it.id to it.format },
                        manualCourseId = manualCourseId
                )
        if (!decision.canSave || runner == null) {
            cardMessage = "SI ${card.number}: ${decision.reason}"
            // Ръчно избран маршрут не връща прочита обратно за проверка.
            if (manualCourseId == 0L) deferRead(card, source, current.event.id, sequence, decision.reason)
            return false
        }

        // These missing-time returns come after the decision, so a read that passes the decision
        // without start, finish or elapsed time is simply not stored.
        val start = card.start ?: return false
        val finish = card.finish ?: return false
        val elapsed = card.elapsedMs ?: return false
        // Computed from the card again rather than from reviewedId, so a team-staged review row is
        // still queued under the card-based id.
        val readId = readId(current.event.id, card)
        val punches = JSONArray()
        card.controls.forEach {
            punches.put(JSONObject().put("code", it.code).put("time", clock(it.ms)))
        }
        val splits = JSONArray()
        ReadoutLogic.splits(card).forEach {
            splits.put(
                    JSONObject()
                            .put("code", it.code)
                            .put("elapsed_ms", it.elapsedMs)
                            .put("leg_ms", it.legMs)
            )
        }
        // participant_id and course_id come from the decision, not from the arguments, so a manual
        // course is used only as far as decide accepts it.
        val payload =
                JSONObject()
                        .put("event_id", current.event.id)
                        .put("participant_id", decision.runnerId)
                        .put("course_id", decision.courseId)
                        .put("read_id", readId)
                        .put("si_number", card.number.toString())
                        .put("start_time", clock(start.ms))
                        .put("finish_time", clock(finish.ms))
                        .put("elapsed_ms", elapsed)
                        .put("punches", punches)
                        .put("splits", splits)
                        .put("source", source)

        val chosen = current.courses.find { it.id == decision.courseId }
        // For a score course the message shows the total points; otherwise it shows the decision's
        // status.
        val scoreOrStatusPrefix =
                if (chosen?.format == "score") {
                    ScorelaufLogic.score(
                                    ResultLogic.parseCourseCodes(chosen.controls) ?: emptyList(),
                                    chosen.scorePoints,
                                    elapsed,
                                    chosen.scoreLimitSeconds,
                                    chosen.scorePenaltyPerMin,
                                    card.controls.map { it.code }
                            )
                            .total.toString() + " т. · "
                } else decision.status + " · "

        val eventName = current.event.name
        val runnerName = runner.name
        val courseName = chosen?.name ?: "—"
        val si = card.number.toString()
        val status = decision.status
        val startClock = clock(start.ms)
        val finishClock = clock(finish.ms)
        val receiptSplits = ReadoutLogic.splits(card)
        // Points are set only for score courses and are null for the other formats.
        val points =
                if (chosen?.format == "score") {
                    ScorelaufLogic.score(
                                    ResultLogic.parseCourseCodes(chosen.controls) ?: emptyList(),
                                    chosen.scorePoints,
                                    elapsed,
                                    chosen.scoreLimitSeconds,
                                    chosen.scorePenaltyPerMin,
                                    card.controls.map { it.code }
                            )
                            .total
                } else null
        // The receipt and payload are built on the calling thread, so the background task works
        // only with captured values.
        val receipt = PrintReceipt(readId, eventName, runnerName, courseName, si, status, elapsed, startClock, finishClock, receiptSplits, points)
        val eventId = current.event.id
        val timeText = time(elapsed)
        readWorker.execute {
            try {
                // The message below treats a false ok as this readId already being stored. In that
                // case no print and no sync follow.
                val ok = cache.enqueue(eventId, readId, payload.toString())
                // The review entry is removed even when ok is false, so reading a card that is
                // already queued clears its unassigned row. A reviewed read removes its own row
                // (team-staged reads are stored under "team:<event>:<fingerprint>").
                cache.removeUnassigned(reviewedId)
                val count = cache.pending()
                val unknownRows = cache.listUnassigned(eventId)
                val unknownNext = unknownRows.firstOrNull()
                val unknownSize = unknownRows.size
                main.post {
                    pendingCount = count
                    // Reloading puts the new pending result into the snapshot's results through
                    // localSnapshot.
                    if (activeId == eventId) loadSnapshotFromCache(eventId)
                    if (activeId == eventId) {
                        reviewRows = unknownRows
                        // pendingUnknown moves on only when it was the row just resolved; any
                        // other selection stays.
                        if (pendingUnknown?.readId == reviewedId) { pendingUnknown = unknownNext; showUnknownRegistration = false; unknownError = "" }
                        unknownCount = unknownSize
                        if (readSequence == sequence) {
                            cardMessage = if (!ok) "Този прочит вече е записан" else {
                                "${runner.name} · $scoreOrStatusPrefix${timeText} · чака синхронизация"
                            }
                        }
                        if (readSequence == sequence) { lastReceipt = receipt; lastUnassignedReceipt = null }
                    }
                    // Auto-print happens only for newly stored reads of the open event. The review
                    // paths pass false, and the same 2500 ms dedupe as for unassigned slips
                    // applies.
                    if (ok && activeId == eventId && autoPrintOnSave) {
                        val nowPrint = SystemClock.elapsedRealtime()
                        if (lastSavedPrintedId != readId || nowPrint - lastSavedPrintedAt > 2500L) {
                            lastSavedPrintedId = readId; lastSavedPrintedAt = nowPrint; onSavedReceipt?.invoke(receipt)
                        }
                    }
                    if (ok) scheduleSync()
                }
            } catch (_: Exception) {
                // A failed local write leaves the read without a review row. Only the message for
                // the newest read reports it.
                main.post { if (activeId == eventId && readSequence == sequence) cardMessage = "SI ${card.number}: грешка при локален запис — опитай отново" }
            }
        }
        return true
    }

    /**
     * Needs a pending read and a snapshot of its event, otherwise it returns silently. Exactly one
     * participant must hold the SI and the course must exist.
     */
    fun resolveSavedRead(courseId: Long) {
        val pending = pendingUnknown ?: return
        val current = snapshot?.takeIf { it.event.id == pending.eventId } ?: return
        val matches = current.participants.filter { it.si == pending.card.number.toString() }
        if (matches.size != 1) {
            unknownError = "Провери участника — SI номерът не е еднозначен."
            return
        }
        if (current.courses.none { it.id == courseId }) {
            unknownError = "Избери съществуващ маршрут."
            return
        }
        // On false, recordRead has already put its reason into cardMessage, and that reason is
        // copied into unknownError below.
        if (recordRead(pending.card, pending.source, current, manualCourseId = courseId, autoPrintOnSave = false, reviewedId = pending.readId)) {
            showUnknownRegistration = false; unknownError = ""; return
        }
        unknownError = cardMessage
    }

    /**
     * Returns true once the write is handed to readWorker. Missing start or finish times become
     * empty strings and a missing elapsed time becomes 0. status_override makes buildResult use
     * this status as it is.
     */
    private fun queueManualStatus(pending: UnassignedRead, current: CloudSnapshot, participant: CloudParticipant, courseId: Long, status: String, confirmed: Boolean): Boolean {
        if (!confirmed || !ReviewReadoutLogic.allowedManual(pending.card, status)) {
            unknownError = "Статусът не е допустим за тази карта; не маркирай DNS при налични КТ.";
            return false
        }
        val course = current.courses.find { it.id == courseId } ?: run { unknownError = "Избери маршрут."; return false }
        val card = pending.card
        val punches = JSONArray()
        card.controls.forEach { punches.put(JSONObject().put("code", it.code).put("time", clock(it.ms))) }
        val payload = JSONObject()
            .put("event_id", pending.eventId).put("participant_id", participant.id)
            .put("course_id", courseId).put("read_id", pending.readId)
            .put("si_number", card.number.toString()).put("start_time", card.start?.let { clock(it.ms) } ?: "")
            .put("finish_time", card.finish?.let { clock(it.ms) } ?: "").put("elapsed_ms", card.elapsedMs ?: 0L)
            .put("punches", punches)
        // Междинните времена спират при първия неподреден или повторен печат.
        val splits = JSONArray(); val splitOrigin = card.start?.ms; var previousSplit: Long? = splitOrigin
        // Splits run from the card's start time. Without a start, the loop stops on its first pass
        // and splits stays empty.
        var elapsedSplit = 0L
        for (punch in card.controls) {
            val origin = splitOrigin ?: break
            val legStart = previousSplit ?: break
            // Differences are folded into 0 to 604,800,000 ms, which is one week. With start
            // 36,000,000 and a punch at 36,300,000, candidate and leg are both 300,000. A punch
            // 1,000 ms before the start gives 604,799,000.
            val candidate = ((punch.ms - origin) % 604_800_000L + 604_800_000L) % 604_800_000L
            val leg = ((punch.ms - legStart) % 604_800_000L + 604_800_000L) % 604_800_000L
            // Stops at a punch earlier than the previous elapsed value, at a zero-length leg, or
            // at more than 86,400,000 ms (one day) after the start, so the folded early punch
            // above ends the list.
            if (candidate < elapsedSplit || leg == 0L || candidate > 86_400_000L) break
            elapsedSplit = candidate
            previousSplit = punch.ms
            splits.put(JSONObject().put("code", punch.code.toString()).put("elapsed_ms", candidate).put("leg_ms", leg))
        }
        payload.put("splits", splits)
            .put("status_override", status).put("override_confirmed", true).put("source", pending.source)
        // Unlike the main flow, the failure post here sets unknownError without checking which
        // event is open.
        readWorker.execute {
            try {
                val ok = cache.enqueue(pending.eventId, pending.readId, payload.toString())
                cache.removeUnassigned(pending.readId)
                val rows = cache.listUnassigned(pending.eventId); val count = cache.pending()
                main.post {
                    if (activeId != pending.eventId) return@post
                    reviewRows = rows; unknownCount = rows.size; pendingUnknown = rows.firstOrNull()
                    showUnknownRegistration = false; unknownError = ""; pendingCount = count
                    loadSnapshotFromCache(pending.eventId)
                    cardMessage = if (ok) "SI ${card.number}: $status · записан локално" else "SI ${card.number}: вече е обработен"
                    scheduleSync()
                }
            } catch (_: Throwable) { main.post { unknownError = "Грешка при локален запис. Прочитът е запазен за проверка." } }
        }
        return true
    }

    /**
     * Needs a pending read and its event's snapshot, otherwise it returns silently. The SI must
     * belong to exactly one participant before a DNF or DNS can be queued.
     */
    fun confirmStatus(courseId: Long, status: String, confirmed: Boolean) {
        val pending = pendingUnknown ?: return
        val current = snapshot?.takeIf { it.event.id == pending.eventId } ?: return
        val participants = current.participants.filter { it.si == pending.card.number.toString() }
        if (participants.size != 1) { unknownError = "Първо регистрирай участника или поправи дублиран SI номер."; return }
        queueManualStatus(pending, current, participants.single(), courseId, status, confirmed)
    }

    /**
     * The review dialog's choice for the single participant with this SI: "Допълни и участвай"
     * (actualEntry) first puts the participant on the course, then the time is recorded on it,
     * or a confirmed DNF/DNS.
     */
    fun assignUnknown(participant: CloudParticipant, courseId: Long, actualEntry: Boolean, status: String, statusConfirmed: Boolean) {
        // saveParticipant updates snapshot synchronously. Checking the stored course afterwards
        // detects a refused save, whose reason is then in message.
        if (actualEntry) {
            saveParticipant(participant.name, participant.club, participant.si, courseId, participant)
            if (snapshot?.participants?.find { it.id == participant.id }?.courseId != courseId) { unknownError = message; return }
        }
        // Only the exact strings DNF and DNS take the manual-status path. Every other value
        // records the card's punches on the chosen course.
        if (status == "DNF" || status == "DNS") confirmStatus(courseId, status, statusConfirmed) else resolveSavedRead(courseId)
    }

    /**
     * Creates a participant for an unassigned read and records the read. Each refusal leaves its
     * reason in unknownError.
     */
    fun registerUnknownAndRecord(name: String, club: String, manualCourseId: Long = 0L, manualStatus: String = "", confirmed: Boolean = false) {
        val pending = pendingUnknown ?: return
        val current = snapshot?.takeIf { it.event.id == pending.eventId } ?: return
        // A manual course of 0 or below falls back to the recognized route. If that id is not a
        // course of the event, the check below refuses the request.
        val courseId = manualCourseId.takeIf { it > 0L } ?: recognizedRoute(pending.card, current).courseId
        if (name.isBlank() || current.courses.none { it.id == courseId }) {
            unknownError = "Въведи име и съществуващ маршрут"
            return
        }
        if (manualStatus.isNotBlank() && (!confirmed || !ReviewReadoutLogic.allowedManual(pending.card, manualStatus))) {
            unknownError = "Потвърди допустимия DNS/DNF статус"
            return
        }
        val si = pending.card.number.toString()
        // Refuses when any participant already holds this SI, so the new runner is always the only
        // match afterwards.
        if (current.participants.any { it.si == si }) {
            unknownError = "SI номерът вече е записан; избери съществуващия участник"
            return
        }
        // The participant is saved without a course; the result gets its course through
        // manualCourseId instead.
        saveParticipant(name, club, si, 0L)
        val updated = snapshot ?: return
        // Uses the snapshot refreshed by saveParticipant. If the save failed, no runner is found
        // and its message is shown.
        val runner = updated.participants.filter { it.si == si }.singleOrNull() ?: run { unknownError = message; return }
        val recorded = if (manualStatus == "DNF" || manualStatus == "DNS") queueManualStatus(pending, updated, runner, courseId, manualStatus, confirmed)
            else recordRead(pending.card, pending.source, updated, manualCourseId = courseId, autoPrintOnSave = false, reviewedId = pending.readId)
        if (recorded) {
            showUnknownRegistration = false
            unknownError = ""
            return
        }
        // The participant stays saved even when recording fails, so retrying this method hits the
        // duplicate-SI check and the user must pick the existing participant.
        unknownError = "Участникът е запазен; резултатът чака проверка: $cardMessage"
    }

    /** Ръчно изпращане: само при интернет и свързан акаунт. */
    fun syncAll() {
        // Linking, connectivity and the busy flag are checked on the calling thread, before any
        // work is queued.
        if (closing || !signedIn || busy) return
        if (!linkedToSite) { message = "Свържи акаунт в Настройки, за да изпратиш към сайта"; return }
        if (!online()) { message = "Няма интернет · всички резултати остават на телефона"; return }
        busy = true; message = "Ръчна синхронизация…"
        // Edits go first, then results, then a refresh of site results. Each stage runs only if
        // the earlier ones left no error.
        work {
            var errorMessage: String? = null
            val touched = linkedSetOf<Long>()
            var edits = 0; var results = 0
            // Queued edits are sent one at a time, in cache order. The first exception stops the
            // loop, so that row and all later ones stay queued for the next sync.
            for (row in cache.edits()) try {
                val payload = JSONObject(row.payload)
                // resolveId maps a locally created id that has already been acknowledged to the
                // site's id, so edits that reference an offline-created event or course still
                // resolve.
                val eventId = cache.resolveId(row.eventId); val targetId = cache.resolveId(row.targetId)
                val local = cache.isLocalId(targetId)
                when (row.action) {
                    "event_save" -> if (!local) payload.put("event_id", eventId) else payload.remove("event_id")
                    "course_save", "participant_save" -> {
                        payload.put("event_id", eventId)
                        if (local) payload.remove("id") else payload.put("id", targetId)
                        if (row.action == "participant_save") {
                            val courseId = payload.optLong("course_id", 0L)
                            if (courseId > 0L) payload.put("course_id", cache.resolveId(courseId))
                        }
                    }
                    "course_delete", "participant_delete" -> payload.put("event_id", eventId).put("id", targetId)
                }
                // A row for a locally created entity is sent as a create, without revision or
                // override. Saves of existing entities carry device_override.
                if (local) {
                    payload.remove("revision"); payload.remove("device_override")
                } else if (row.action in setOf("event_save", "course_save", "participant_save")) {
                    payload.put("device_override", true)
                }
                val response = api.post(row.action, payload)
                // For a create, the new id is read from the key that matches the action, and a
                // missing or non-positive id aborts the sync through the catch below.
                if (local) {
                    val key = when(row.action){ "event_save" -> "event_id"; "course_save" -> "course_id"; else -> "participant_id" }
                    val realId = response.optLong(key, 0L)
                    if (realId <= 0L) error("Сайтът не върна идентификатор за ${row.action}")
                    // After the id swap, the main post below reopens the active event under its
                    // site id and reloads events and the snapshot.
                    cache.acknowledgeCreated(row.id, row.targetId, realId)
                    // Локалното id се заменя с върнатото от сайта.
                    main.post { if (activeId == row.targetId) { activeId = realId; reloadUnknown(activeId) }; events = cache.cached("events")?.let{cloudEvents(JSONObject(it))}.orEmpty(); updateFinishedIds(); if(activeId>0L) loadSnapshotFromCache(activeId)}
                } else {
                    cache.finishEdit(row.id)
                }
                // Collects the events whose site results are refreshed at the end.
                touched.add(cache.resolveId(row.eventId)); edits++
            } catch (error: Throwable) {
                errorMessage = if (error is CloudHttpException) error.code.toString() + ": " + error.message + " · данните остават на телефона" else "Синхронизацията е прекъсната: ${error.message ?: "няма връзка"}"
                break
            }
            // Results are sent only when every edit went through. Their event, participant and
            // course ids are resolved, since they may point at entities created offline.
            if (errorMessage == null) for ((readId, rawPayload) in cache.pendingRows()) try {
                val payload = JSONObject(rawPayload); payload.put("event_id", cache.resolveId(payload.getLong("event_id")))
                val participantId = cache.resolveId(payload.getLong("participant_id")); payload.put("participant_id", participantId)
                val courseId = cache.resolveId(payload.getLong("course_id")); payload.put("course_id", courseId)
                // markSent runs only after a successful post, so a failed result remains queued.
                api.post("result_add", payload); cache.markSent(readId); results++; touched.add(payload.getLong("event_id"))
            } catch (error: Throwable) {
                errorMessage = if (error is CloudHttpException) error.code.toString() + ": " + error.message + " · резултатите са на телефона" else "Прекъсване на интернет · резултатите са запазени"
                break
            }
            val remainingEdits = cache.pendingEdits(); val remainingResults = cache.pending()
            // Site results are fetched only when nothing remains queued, so the phone's pending
            // results are never shown beside site copies of the same reads.
            if (errorMessage == null && remainingEdits == 0 && remainingResults == 0) for (eventId in touched) try {
                if (eventId > 0L && !cache.isLocalId(eventId)) {
                    val server = api.get("snapshot", eventId)
                    // Events with no cached copy are skipped. Errors at this stage are ignored and
                    // do not change the final message.
                    val local = cache.cached("event:$eventId")?.let(::JSONObject) ?: continue

                    // Резултатите идват от сайта; чакащите телефонни резултати се добавят отделно.
                    local.put("results", server.optJSONArray("results") ?: JSONArray()); cache.cache("event:$eventId", local.toString())
                }
            } catch (_: Throwable) {}
            // An HTTP error text starts with its code, as in "401: …", which is how an expired
            // session raises needsReauth.
            main.post {
                busy = false; pendingEdits = remainingEdits; pendingCount = remainingResults
                if (errorMessage?.startsWith("401:") == true) needsReauth = true
                message = errorMessage ?: "Изпратени: $edits промени, $results резултата. Останали: ${remainingEdits + remainingResults}"
                if (activeId > 0L) loadSnapshotFromCache(activeId)
            }
        }
    }

    /**
     * Calls syncAll with no other behaviour.
     */
    fun syncPending() { syncAll() }

    fun logout() {
        // Затваря се само site-сесията; данните на телефона остават.
        if (busy) return; busy = true
        work {
            // Tells the site about the logout only when a token exists and ignores any failure.
            // The vault is cleared anyway, and signedIn stays true, so the app remains in local
            // mode with needsReauth set.
            try { if (vault.load() != null) api.post("logout") } catch (_: Throwable) {}
            vault.clear(); main.post { busy=false; signedIn=true;needsReauth=true; message="Връзката със сайта е прекратена · данните на телефона са запазени" }
        }
    }

    /**
     * Needs signedIn, not a stored token. The request itself decides whether the session is still
     * valid.
     */
    fun refresh() {
        if (!signedIn || busy) return
        if (!online()) { message = "Няма интернет · телефонните данни остават налични"; return }
        busy = true; message = "Проверка за нови тренировки на сайта…"
        work {
            try {
                val remote = cloudEvents(api.get("events"))
                val cachedRows = cache.cached("events")?.let { cloudEvents(JSONObject(it)) }.orEmpty()
                val known = cachedRows.map { it.id }.toSet()
                // Only events whose ids are not already cached count as new. Cached events keep
                // their local names and data even when the site has changed them.
                val added = remote.filter { it.id !in known }
                // The merged list keeps cached rows in their order and appends the new ones after
                // them.
                val merged = JSONObject().put("events", JSONArray().also { rows ->
                    (cachedRows + added).forEach { rows.put(JSONObject().put("id", it.id).put("name", it.name).put("training_date", it.date).put("location", it.location).put("revision", it.revision)) }
                })
                // Изтегли само новите тренировки за офлайн; съществуващите запазват локалните промени.
                added.forEach { event ->
                    val key = "event:${event.id}"
                    // A snapshot is downloaded only for a new event with no cached copy.
                    if (cache.cached(key) == null) cache.cache(key, api.get("snapshot", event.id).toString())
                }
                cache.cache("events", merged.toString())
                main.post {
                    // A new event is opened only when no event is open yet.
                    events = cloudEvents(merged); updateFinishedIds(); if (activeId == 0L) chooseOpenEvent(); busy = false
                    pendingCount = cache.pending(); pendingEdits = cache.pendingEdits()
                    message = "Импортирани нови тренировки: ${added.size} · наличните в телефона са запазени"
                }
            } catch (error: Throwable) {
                reportFailure(error)
            }
        }
    }

    /**
     * Ignores 0, negative ids and the already active id. Finished events must be resumed first.
     */
    fun selectEvent(id: Long) {
        if (id <= 0L || id == activeId) return
        if (isEventFinished(id)) { message = "Приключена тренировка — първо я възобнови."; return }
        armed=true
        // State is cleared before loading, so a missing cache copy leaves snapshot null and the
        // message below reports it.
        activeId = id; lastReceipt = null; lastUnassignedReceipt = null; snapshot = null; reloadUnknown(id)
        loadSnapshotFromCache(id)
        message = if (snapshot != null) "Отворено от телефона · без връзка със сайта" else "Няма локално копие на тренировката · използвай Импорт от сайта"
    }
    fun saveEvent(name: String, date: String, location: String, existing: CloudEvent? = null) {
        // The date must pass EditorValidation's ISO date check, in the form shown in the message.
        if (name.isBlank() || !EditorValidation.validIsoDate(date)) { message = "Въведи име и дата ГГГГ-ММ-ДД"; return }
        val entity = JSONObject().put("name", name).put("training_date", date).put("location", location)
        if (existing == null) {
            // A new event gets a local id. Its list row and an empty snapshot are stored in the
            // same call that queues the edit.
            val localId = cache.nextLocalId()
            val row = JSONObject().put("id", localId).put("name", name).put("training_date", date).put("location", location).put("revision", 0)
            val eventsCache = JSONObject(cache.cached("events") ?: "{\"events\":[]}")
            val eventArray = eventsCache.optJSONArray("events") ?: JSONArray().also { eventsCache.put("events", it) }
            eventArray.put(row)
            val snapCache = JSONObject().put("event", row).put("courses", JSONArray()).put("participants", JSONArray()).put("results", JSONArray())
            // Each created event, course or participant gets its own random key in the queued
            // payload.
            entity.put("mobile_op_key", java.util.UUID.randomUUID().toString())
            try {
                cache.saveOfflineEdit("event_save", localId, localId, entity.toString(), "event:$localId", snapCache.toString(), eventsCache.toString())
                events = cloudEvents(eventsCache); updateFinishedIds(); activeId = localId; snapshot = localSnapshot(localId) ?: cloudSnapshot(snapCache)
                pendingEdits = cache.pendingEdits(); message = "Запазено на телефона · нова тренировка"
            } catch (error: Exception) { message = "Неуспешен локален запис: ${error.message}" }
            return
        }
        // An edit of an existing event sends its revision and device_override.
        entity.put("event_id", existing.id).put("revision", existing.revision).put("device_override", true)
        val eventsCache = JSONObject(cache.cached("events") ?: run { message = "Няма локално копие — отвори тренировките при интернет."; return })
        val array = eventsCache.optJSONArray("events") ?: JSONArray()
        // Every row with the edited id in the cached list is renamed.
        for (i in 0 until array.length()) array.optJSONObject(i)?.takeIf{it.optLong("id")==existing.id}?.let{
            it.put("name", name).put("training_date", date).put("location", location)
        }
        // Uses the cached text, else the in-memory snapshot of this event, serialized. Otherwise
        // it stops with a message.
        val snapText = cache.cached("event:${existing.id}") ?: snapshot?.takeIf { it.event.id == existing.id }?.let { serializeSnapshot(it).toString() } ?: run { message = "Тренировката няма локално копие."; return }
        val snapCache = JSONObject(snapText).also {
            it.getJSONObject("event").put("name", name).put("training_date", date).put("location", location)
        }
        try {
            cache.saveOfflineEdit("event_save", existing.id, existing.id, entity.toString(), "event:${existing.id}", snapCache.toString(), eventsCache.toString())
            events = cloudEvents(eventsCache); updateFinishedIds()
            if (activeId == existing.id) snapshot = localSnapshot(existing.id) ?: cloudSnapshot(snapCache)
            pendingEdits = cache.pendingEdits()
            message = "Запазено на телефона · за синхронизация"; scheduleSync()
        } catch (error: Exception) { message = "Локалният запис не успя: ${error.message}" }
    }

    /**
     * Validates the form, then writes the course into the open event's cached copy and queues the
     * edit. Every refusal sets message and returns without writing anything.
     */
    fun saveCourse(
        name: String,
        controls: String,
        format: String,
        scorePoints: String,
        limitMin: String,
        penalty: String,
        existing: CloudCourse? = null
    ) {
        // Returns silently when no event is open.
        if (activeId == 0L) return
        val courseCodes = ResultLogic.parseCourseCodes(controls)
        if (name.isBlank() || courseCodes == null || courseCodes.isEmpty()) {
            message = "Невалидно име или КТ"
            return
        }
        // A score course may not list the same control twice; classic courses may.
        if (format == "score" && courseCodes.distinct().size != courseCodes.size) {
            message = "Повтаряща се КТ при Scorelauf"
            return
        }
        // Returns null on unparsable input. Non-score formats always use an empty map.
        val points = if (format == "score") ScorelaufLogic.parsePoints(scorePoints, courseCodes) else emptyMap()
        if (points == null) {
            message = "Точки: използвай 31:10 42:20"
            return
        }
        // A blank limit means no limit. A number must be 1 to 1440 minutes, so "90" passes and "0"
        // or "abc" are refused.
        val limit = limitMin.trim().takeIf { it.isNotEmpty() }?.toIntOrNull()
        // A blank penalty counts as 0. The value must be 0 to 9999.
        val penaltyPerMin = penalty.trim().ifEmpty { "0" }.toIntOrNull()
        if ((limitMin.isNotBlank() && (limit == null || limit !in 1..1440)) ||
            penaltyPerMin == null || penaltyPerMin !in 0..9999
        ) {
            message = "Провери лимита и наказанието"
            return
        }
        // The codes are stored in a normalized form, joined with "-".
        val codeText = courseCodes.joinToString("-")

        // The queued entity sends the limit as the trimmed minutes text, while the cached row
        // stores seconds.
        val entity =
            JSONObject()
                .put("event_id", activeId)
                .put("name", name)
                .put("controls", codeText)
                .put("format", format)
                .put("score_points", JSONObject().apply { points.forEach { put(it.key.toString(), it.value) } })
                .put("score_limit_min", limitMin.trim())
                .put("score_penalty_per_min", penaltyPerMin)
        if (existing == null) {
            val localId = cache.nextLocalId()
            val eventText = cache.cached("event:$activeId") ?: run { message = "Няма локално копие"; return }
            val cached = JSONObject(eventText)
            val courses = cached.optJSONArray("courses") ?: JSONArray().also { cached.put("courses", it) }
            // The limit is cached in seconds, for example 45 minutes as 2700, or JSON null when
            // blank.
            courses.put(JSONObject().put("id", localId).put("name", name).put("controls", codeText)
                .put("format", format)
                .put("revision", 0)
                .put("score_points_json", JSONObject().let { json -> points.forEach { json.put(it.key.toString(), it.value) }; json.toString() })
                .put("score_limit_seconds", limit?.times(60) ?: JSONObject.NULL)
                .put("score_penalty_per_min", penaltyPerMin))
            entity.put("mobile_op_key", java.util.UUID.randomUUID().toString())
            try {
                cache.saveOfflineEdit("course_save", activeId, localId, entity.toString(), "event:$activeId", cached.toString())
                snapshot = localSnapshot(activeId) ?: cloudSnapshot(cached); pendingEdits = cache.pendingEdits()
                message = "Запазено на телефона · нов маршрут"
            } catch (error: Exception) { message = "Грешка при локален запис: ${error.message}" }
            return
        }
        // An edit of an existing course sends its revision and device_override, like event edits.
        entity.put("id", existing.id).put("revision", existing.revision).put("device_override", true)
        val cached = JSONObject(cache.cached("event:$activeId") ?: run { message = "Няма локално копие на тренировката"; return })
        val courses = cached.optJSONArray("courses") ?: JSONArray()
        for (index in 0 until courses.length()) courses.optJSONObject(index)?.takeIf{it.optLong("id")==existing.id}?.let {
            it.put("name", name).put("controls", codeText).put("format", format)
                .put("score_points_json", JSONObject().also{ json -> points.forEach{ json.put(it.key.toString(), it.value) }}.toString())
                .put("score_limit_seconds", limit?.times(60) ?: JSONObject.NULL)
                .put("score_penalty_per_min", penaltyPerMin)
        }
        try {
            cache.saveOfflineEdit("course_save", activeId, existing.id, entity.toString(), "event:$activeId", cached.toString())
            // Промяна на КТ инвалидира старата IOF геометрия на маршрута.
            if (courseCodes != ResultLogic.codes(existing.controls)) cache.deleteIofGeometry(activeId, existing.id)
            snapshot = localSnapshot(activeId) ?: cloudSnapshot(cached); pendingEdits = cache.pendingEdits()
            message = "Запазено на телефона · за синхронизация"; scheduleSync()
        } catch (error: Exception) { message = "Локалният запис не успя: ${error.message}" }
    }

    /**
     * Returns null when no event is open, when no geometry is stored, or when the stored JSON
     * fails to parse.
     */
    fun iofGeometry(courseId: Long): IofGeometry? {
        if (activeId <= 0L) return null
        return cache.iofGeometry(activeId, courseId)?.let {
            try { IofGeometry.fromJson(it) } catch (_: Throwable) { null }
        }
    }

    /**
     * Courses whose names already exist in the open event, or repeat within the import, are
     * skipped. Names are compared trimmed and lowercased, so "Long " and "long" collide.
     */
    fun importIofCourses(routes: List<IofCourse>) {
        val current = snapshot ?: run { message = "Избери тренировка за импорт."; return }
        if (activeId <= 0L) { message = "Избери тренировка за импорт."; return }
        var created = 0
        var skipped = 0
        val used = current.courses.mapTo(HashSet()) { it.name.trim().lowercase() }
        routes.forEach { route ->
            if (!used.add(route.name.trim().lowercase())) {
                skipped++
                return@forEach
            }
            // Course ids from before the save, used to find the course saveCourse creates.
            val before = snapshot?.courses?.mapTo(HashSet()) { it.id } ?: emptySet()
            // Imported courses are always saved as classic, with no points, no limit and no
            // penalty.
            saveCourse(route.name, route.codes.joinToString("-"), "classic", "", "", "0", null)
            // A course counts as imported only if a new id appears with the same name. A save
            // refused by saveCourse is counted as skipped.
            val imported = snapshot?.courses?.firstOrNull { it.id !in before && it.name == route.name }
            if (imported == null) skipped++
            else {
                // Geometry is stored only when the route has points, and a failure there still
                // counts the course as created.
                if (route.points.isNotEmpty()) {
                    try {
                        cache.saveIofGeometry(activeId, imported.id, IofGeometry(route.coordinateSource, route.points).asJson())
                    } catch (_: Throwable) {}
                }
                created++
            }
        }
        // Overwrites the message each saveCourse call set.
        message = "IOF XML: записани $created маршрута на телефона; пропуснати $skipped. За сайта — само ръчна синхронизация."
    }

    /**
     * Checks the form, then writes the participant into the open event's cached copy and queues
     * the edit.
     */
    fun saveParticipant(name: String, club: String, si: String, courseId: Long, existing: CloudParticipant? = null) {
        // A course id of 0 means no course, and a positive id must exist in the snapshot. With no
        // snapshot, the comparison with false makes any positive course id fail. The SI must be
        // blank or 1 to 12 digits.
        if (
            activeId == 0L || name.isBlank() || courseId < 0L ||
            (courseId > 0L && snapshot?.courses?.none { it.id == courseId } != false) ||
            !(si.isBlank() || si.matches(Regex("[0-9]{1,12}")))
        ) {
            message = "Провери името и SI номера"
            return
        }
        val entity =
            JSONObject()
                .put("event_id", activeId)
                .put("full_name", name)
                .put("club", club)
                .put("si_number", si)
                .put("course_id", courseId)
        if (existing == null) {
            val localId = cache.nextLocalId()
            val cached = JSONObject(cache.cached("event:$activeId") ?: run { message = "Няма локално копие"; return })
            val participants = cached.optJSONArray("participants") ?: JSONArray().also { cached.put("participants", it) }
            // A non-blank SI already held by any cached participant refuses the new entry.
            for (index in 0 until participants.length()) if (si.isNotBlank() && participants.optJSONObject(index)?.optString("si_number") == si) { message = "SI номерът вече принадлежи на друг участник"; return }
            // A blank SI is cached as JSON null, while the queued entity keeps the empty string.
            participants.put(JSONObject().put("id", localId).put("full_name", name).put("club", club).put("si_number", si.ifBlank { JSONObject.NULL }).put("course_id", courseId).put("revision", 0))
            entity.put("mobile_op_key", java.util.UUID.randomUUID().toString())
            try {
                cache.saveOfflineEdit("participant_save", activeId, localId, entity.toString(), "event:$activeId", cached.toString())
                snapshot = localSnapshot(activeId) ?: cloudSnapshot(cached); pendingEdits = cache.pendingEdits()
                message = "Запазено на телефона · нов участник"
            } catch (error: Exception) { message = "Грешка при локален запис: ${error.message}" }
            return
        }
        entity.put("id", existing.id).put("revision", existing.revision).put("device_override", true)
        val cached = JSONObject(cache.cached("event:$activeId") ?: run { message = "Няма локално копие на тренировката"; return })
        val participants = cached.optJSONArray("participants") ?: JSONArray()
        // Refuses an SI held by any other participant. The participant's own SI may stay.
        if (si.isNotBlank()) for (index in 0 until participants.length()) participants.optJSONObject(index)?.takeIf{it.optLong("id")!=existing.id && it.optString("si_number")==si}?.let{ message = "SI номерът вече е записан за друг участник"; return }
        for (index in 0 until participants.length()) participants.optJSONObject(index)?.takeIf{it.optLong("id")==existing.id}?.let {
            it.put("full_name", name).put("club", club).put("si_number", si.ifBlank { JSONObject.NULL }).put("course_id", courseId)
        }
        try {
            cache.saveOfflineEdit("participant_save", activeId, existing.id, entity.toString(), "event:$activeId", cached.toString())
            snapshot = localSnapshot(activeId) ?: cloudSnapshot(cached); pendingEdits = cache.pendingEdits()
            message = "Запазено на телефона · за синхронизация"; scheduleSync()
        } catch (error: Exception) { message = "Локалният запис не успя: ${error.message}" }
    }

    /**
     * Used when an event has no cached text. Its results are always empty, and a missing limit
     * becomes JSON null.
     */
    private fun serializeSnapshot(s: CloudSnapshot): JSONObject = JSONObject().put("event", JSONObject().put("id", s.event.id).put("name", s.event.name).put("training_date", s.event.date).put("location", s.event.location).put("revision", s.event.revision))
        .put("courses", JSONArray().also { rows -> s.courses.forEach { row ->
            rows.put(JSONObject().put("id", row.id).put("name", row.name).put("controls", row.controls)
                .put("revision", row.revision).put("format", row.format)
                .put("score_points_json", JSONObject().also { p -> row.scorePoints.forEach{ p.put(it.key.toString(), it.value) }}.toString())
                .put("score_limit_seconds", row.scoreLimitSeconds ?: JSONObject.NULL)
                .put("score_penalty_per_min", row.scorePenaltyPerMin))
        }})
        .put("participants", JSONArray().also { rows -> s.participants.forEach { row ->
            rows.put(JSONObject().put("id", row.id).put("full_name", row.name).put("club", row.club)
                .put("si_number", row.si).put("course_id", row.courseId).put("revision", row.revision))
        }})
        .put("results", JSONArray())

    /**
     * Refuses while any result or participant uses the course. Otherwise it removes the row from
     * the cached event and queues the delete.
     */
    fun deleteCourse(item: CloudCourse) {
        val current = snapshot ?: return
        if (current.results.any { it.courseId == item.id }) { message = "Маршрутът се използва от участник или резултат. Изтриването е отказано."; return }
        if (current.participants.any { it.courseId == item.id }) { message = "Маршрутът се използва от участник или резултат. Изтриването е отказано."; return }
        val cached = JSONObject(cache.cached("event:${current.event.id}") ?: return)
        val rows = JSONArray()
        val old = cached.optJSONArray("courses") ?: JSONArray()
        // Copies every row except the deleted id. Rows that are not objects are kept.
        for (i in 0 until old.length()) if (old.optJSONObject(i)?.optLong("id") != item.id) rows.put(old.get(i))
        cached.put("courses", rows)
        try { cache.deleteOffline("course_delete", current.event.id, item.id, cached.toString()); loadSnapshotFromCache(current.event.id); pendingEdits = cache.pendingEdits(); message = "Маршрутът е изтрит на телефона" }
        catch (error: Exception) { message = "Неуспешно локално изтриване: ${error.message}" }
    }

    /**
     * Only results block a deletion here; a participant without results is removed even if
     * assigned to a course.
     */
    fun deleteParticipant(item: CloudParticipant) {
        val current = snapshot ?: return
        if (current.results.any { it.participantId == item.id }) { message = "Участникът има резултати. Запазен е за защита на данните."; return }
        val cached = JSONObject(cache.cached("event:${current.event.id}") ?: return)
        val rows = JSONArray()
        val old = cached.optJSONArray("participants") ?: JSONArray()
        for (i in 0 until old.length()) if (old.optJSONObject(i)?.optLong("id") != item.id) rows.put(old.get(i))
        cached.put("participants", rows)
        try { cache.deleteOffline("participant_delete", current.event.id, item.id, cached.toString()); loadSnapshotFromCache(current.event.id); pendingEdits = cache.pendingEdits(); message = "Участникът е изтрит на телефона" }
        catch (error: Exception) { message = "Неуспешно локално изтриване: ${error.message}" }
    }

    /**
     * Queues on the single network thread.
     */
    private fun work(action: () -> Unit) = worker.execute(action)

    /**
     * Error text comes from the HTTP code and message, or from the exception's own message for
     * argument and state errors such as the one login raises. Everything else counts as a lost
     * connection.
     */
    private fun reportFailure(error: Throwable) {
        val text = when (error) {
            is CloudHttpException -> "${error.code}: ${error.message}"
            is IllegalArgumentException, is IllegalStateException -> error.message ?: "Невалидни данни"
            else -> "Няма връзка със сървъра. Данните на телефона се запазват."
        }
        onMain { message = text; busy = false; if (error is CloudHttpException && error.code == 401) needsReauth = true }
    }

    /**
     * Signs in without a token, arms readout and opens the first unfinished cached event.
     */
    fun enterLocalMode() {
        signedIn = true; armed = true
        events = cache.cached("events")?.let { cloudEvents(JSONObject(it)) }.orEmpty()
        chooseOpenEvent()
        message = "Локален режим · работи без интернет"
    }

    /**
     * Ignored while busy or with a blank email or password.
     */
    fun login(email: String, password: String) {
        if (busy || email.isBlank() || password.isBlank()) return
        busy = true; message = "Влизане…"
        work {
            try {
                val response = api.post(
                    "login",
                    JSONObject().put("email", email.trim()).put("password", password).put("device_name", "SI Training Android"),
                    false
                )
                val userId = response.getLong("user_id")
                // A cache bound to another user id refuses the login before the new token or owner
                // is saved.
                if (cache.ownerUserId() > 0L && cache.ownerUserId() != userId) {
                    error("Има запазени прочити за друг акаунт. Влез с предишния акаунт и ги обработи.")
                }
                // The owner is bound before the token is stored; an error thrown above prevents
                // both.
                cache.bindOwnerUserId(userId)
                vault.save(response.getString("token"), userId)
                // needsReauth is cleared only after a successful login.
                main.post {
                    signedIn = true; needsReauth = false; armed = true; busy = false
                    message = "Влязъл успешно · натисни ‘Импорт от сайта’ само при желание"
                    events = cache.cached("events")?.let { cloudEvents(JSONObject(it)) }.orEmpty()
                    chooseOpenEvent()
                }
            } catch (error: Throwable) {
                reportFailure(error)
            }
        }
    }

    /**
     * The id and time of the last auto-printed saved receipt, used for the 2500 ms dedupe.
     */
    private var lastSavedPrintedId: String? = null
    /**
     * The same pair for unassigned slips, used by offerUnassignedPrint.
     */
    private var lastUnassignedPrintedAt = 0L
    private var lastUnassignedPrintedId: String? = null
    private var lastSavedPrintedAt = 0L

    /** Callback-и за печат на бележките от прочитите. */
    var onSavedReceipt: ((PrintReceipt) -> Unit)? = null
    /**
     * When this is unset, offerUnassignedPrint still advances its dedupe fields.
     */
    var onUnassignedReceipt: ((PrintReceipt) -> Unit)? = null
    private fun scheduleSync() {}

    /**
     * Executors finish tasks already queued but take no new ones. Work submitted after this call
     * throws RejectedExecutionException.
     */
    fun close() { closing = true; readoutVisible = false; worker.shutdown(); readWorker.shutdown() }

    /**
     * Runs after the property initializers above, so signedIn and the counts are already set from
     * the cache.
     */
    init {
        // Rebinds the cache owner to the user stored with the token on every start.
        if (vault.userId() > 0L) cache.bindOwnerUserId(vault.userId())
        if (signedIn) {
            // An unreadable event list is ignored, leaving events empty.
            cache.cached("events")?.let { try { events = cloudEvents(JSONObject(it)); } catch (_: Throwable){} }
            chooseOpenEvent()
            message = "Локален режим · синхронизация само по твое желание"
        }
    }

    /**
     * Any failure leaves snapshot unchanged, and so does a missing cache entry.
     */
    private fun loadSnapshotFromCache(id: Long) { try { localSnapshot(id)?.let{snapshot=it} } catch (_: Throwable) {} }
    /**
     * Combines the cached event with pending results. pendingRows covers every event, and
     * buildResult drops the rows of other events.
     */
    private fun localSnapshot(id: Long): CloudSnapshot? = cache.cached("event:$id")?.let { text ->
        val base = cloudSnapshot(JSONObject(text)); val rows = ArrayList<CloudResult>()
        for (pair in cache.pendingRows()) try { buildResult(pair.first, pair.second, id, base)?.let(rows::add) } catch (_: Throwable) {}
        base.copy(results = base.results + rows)
    }
    /** Сглобява локален резултат от ред, който чака изпращане. */
    private fun buildResult(readId: String, payload: String, eventId: Long, base: CloudSnapshot): CloudResult? {
        // Returns null for rows of another event. A row that fails to parse throws, and
        // localSnapshot skips it.
        val json = JSONObject(payload); if (json.optLong("event_id") != eventId) return null
        val participant = base.participants.find { it.id == json.optLong("participant_id") }
        val course = base.courses.find { it.id == json.optLong("course_id") }
        val punchArray = json.optJSONArray("punches") ?: JSONArray()
        val codes = (0 until punchArray.length()).mapNotNull { punchArray.optJSONObject(it)?.optInt("code") }
        // A status override wins. Otherwise a score course is OK, and any status starting with MP
        // collapses to plain MP.
        val status = json.optString("status_override").ifBlank {
            if (course?.format == "score") "OK"
            else ResultLogic.status(ResultLogic.parseCourseCodes(course?.controls ?: "") ?: emptyList(), codes)
                .let { if (it.startsWith("MP")) "MP" else it }
        }
        // A score is computed only for OK results on score courses.
        val score = if (course?.format == "score" && status == "OK") ScorelaufLogic.score(ResultLogic.parseCourseCodes(course.controls) ?: emptyList(), course.scorePoints, json.optLong("elapsed_ms"), course.scoreLimitSeconds, course.scorePenaltyPerMin, codes) else null
        val splitArray = json.optJSONArray("splits") ?: JSONArray()
        // Local results get an id of -1 minus the non-negative part of the hash, so it is always
        // -1 or below. A hash of 5 gives -6.
        return CloudResult(
            -1 - (readId.hashCode() and 0x7fffffff).toLong(), participant?.name ?: json.optString("si_number"), course?.name ?: "—",
            status, json.optLong("elapsed_ms"), json.optLong("course_id"), score?.raw, score?.penalty, score?.total, json.optLong("participant_id"),
            json.optString("start_time"), json.optString("finish_time"), json.optString("si_number"),
            (0 until splitArray.length()).mapNotNull { splitArray.optJSONObject(it)?.let { split -> ReadoutSplit(split.optString("code"), split.optLong("elapsed_ms"), split.optLong("leg_ms")) } }
        )
    }
    /**
     * Posts to the main thread without waiting.
     */
    private fun onMain(action: () -> Unit) = main.post(action)
    companion object {
        // Formats a time of day and wraps negative values into the day. For -1000 ms, ((-1000 %
        // 86,400,000) + 86,400,000) % 86,400,000 is 86,399,000, which prints as 23:59:59.
        fun clock(ms: Long) = (("%02d:%02d:%02d").format(Locale.ROOT, (((ms % 86_400_000) + 86_400_000) % 86_400_000) / 1000 / 3600, (((ms % 86_400_000) + 86_400_000) % 86_400_000) / 1000 / 60 % 60, (((ms % 86_400_000) + 86_400_000) % 86_400_000) / 1000 % 60))
        // Formats a duration as minutes and seconds, without wrapping minutes into hours. For
        // 3,725,000 ms it prints 62:05.
        fun time(ms: Long) = (("%02d:%02d").format(Locale.ROOT, (ms / 1000) / 60, (ms / 1000) % 60))
    }
}
