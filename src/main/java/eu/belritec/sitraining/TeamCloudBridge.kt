/*
 * Compares team readouts held in the safety store against a cached cloud training and stages them
 * for review. preview picks the one cached cloud event whose trimmed name and date equal the local
 * training and loads that event's cached snapshot. It then pages through pending team reads and
 * counts each read by date, by SI match and by route check. stage runs preview first as a gate and
 * checks the snapshot again. It then pages a second time and records each read from the same day
 * as an unassigned entry.
 */
package eu.belritec.sitraining

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

object TeamCloudBridge {
  /**
   * Counts are nested: candidateReads splits into uniqueSiMatches, ambiguousSi and unmatchedSi,
   * and uniqueSiMatches splits further into routeOk, routeReview and incomplete.
   */
  data class Preview(
    val eventId: Long,
    val title: String,
    val date: String,
    val candidateReads: Int,
    val uniqueSiMatches: Int,
    val ambiguousSi: Int,
    val unmatchedSi: Int,
    val outsideDate: Int,
    val routeOk: Int,
    val routeReview: Int,
    val incomplete: Int,
  )

  /**
   * staged equals readyForReview plus manualReview; duplicate and rejected reads are not staged.
   */
  data class Report(
    val staged: Int,
    val duplicate: Int,
    val rejected: Int,
    val readyForReview: Int,
    val manualReview: Int,
  )

  fun preview(local: Training, store: CloudStore, safety: ReadoutSafetyStore): Preview {
    val cachedEvents = cloudEvents(JSONObject(store.cached("events") ?: error("Няма кеширан списък с облачни тренировки.")))
    val event = cachedEvents.filter { it.name.trim() == local.title.trim() && it.date == local.date }
      .singleOrNull() ?: throw IllegalArgumentException("Няма точно едно съвпадение по име и дата в облачните тренировки. Импортът е отказан.")
    /**
     * An event id of zero or below skips the lookup, so it ends in the missing-archive error.
     */
    val cachedSnapshot = if (event.id > 0L) store.cached("event:${event.id}") else null
    val snapshot = cloudSnapshot(JSONObject(cachedSnapshot ?: throw IllegalArgumentException("Липсва локален облачен архив за избраната тренировка.")))
    /**
     * Paging cursor for teamPendingBatch, starting at 0; each call returns the next cursor with
     * the batch.
     */
    var after = 0L
    var candidates = 0
    var unique = 0
    var ambiguous = 0
    var unmatched = 0
    var outside = 0
    var ok = 0
    var review = 0
    var incomplete = 0
    // Pages through pending team reads until a batch is empty or the cursor stops advancing.
    do {
      val oldAfter = after
      val (batchText, nextAfter) = safety.teamPendingBatch(after)
      after = nextAfter
      val reads = JSONObject(batchText).getJSONObject("data").getJSONArray("raw_reads")
      for (index in 0 until reads.length()) {
        val raw = reads.getJSONObject(index)
        // readDate formats in the device's default time zone, so a read taken near midnight can
        // land on the neighbouring day.
        if (readDate(raw.getLong("received_ms")) != local.date) {
          outside++
          continue
        }
        candidates++
        when (countSiMatches(raw.getLong("si_number"), snapshot)) {
          0 -> unmatched++
          1 -> {
            unique++
            when (runCatching { routeAssessment(cardFromRaw(raw), snapshot) }.getOrDefault("REVIEW")) {
              "OK" -> ok++
              "INCOMPLETE" -> incomplete++
              else -> review++
            }
          }
          else -> ambiguous++
        }
      }
    } while (reads.length() != 0 && after > oldAfter)
    return Preview(event.id, event.name, event.date, candidates, unique, ambiguous, unmatched, outside, ok, review, incomplete)
  }

  fun stage(local: Training, store: CloudStore, safety: ReadoutSafetyStore): Report {
    val plan = preview(local, store, safety)
    require(plan.candidateReads > 0) { "Няма прочити за датата на избраната тренировка." }
    val snapshot = cloudSnapshot(JSONObject(store.cached("event:${plan.eventId}") ?: error("Липсва облачната тренировка.")))
    // The snapshot is read again after preview, so a cache that changed in between stops the
    // staging.
    require(snapshot.event.id == plan.eventId && snapshot.event.date == local.date && snapshot.event.name.trim() == local.title.trim()) { "Облачната тренировка е променена. Повтори проверката." }
    var after = 0L
    var staged = 0
    var duplicate = 0
    var rejected = 0
    var ready = 0
    var manual = 0
    do {
      val (batchText, nextAfter) = safety.teamPendingBatch(after)
      val reads = JSONObject(batchText).getJSONObject("data").getJSONArray("raw_reads")
      if (reads.length() == 0) break
      for (index in 0 until reads.length()) {
        try {
          val raw = reads.getJSONObject(index)
          if (readDate(raw.getLong("received_ms")) != local.date) continue
          val card = cardFromRaw(raw)
          // The id combines event and card fingerprint, so reading the same card twice for one
          // event is stored once and then counts as duplicate.
          val readId = "team:${plan.eventId}:${ReadoutLogic.fingerprint(card)}"
          if (store.rememberUnassigned(readId, plan.eventId, card, "team_lan_review")) {
            staged++
            if (routeAssessment(card, snapshot) == "OK") ready++ else manual++
          } else duplicate++
        } catch (_: Exception) { rejected++ }
      }
      // A cursor that does not advance ends the paging so the same batch is never fetched again.
      if (nextAfter <= after) break
      after = nextAfter
    } while (true)
    return Report(staged, duplicate, rejected, ready, manual)
  }

  private fun cardFromRaw(raw: JSONObject): BtCard {
    val json = JSONObject(raw.getString("card_json"))
    val punchesJson = json.getJSONArray("punches")
    val card = BtCard(
      number = json.getLong("number"),
      family = json.getInt("family"),
      punches = buildList {
        for (i in 0 until punchesJson.length()) {
          val p = punchesJson.getJSONObject(i)
          add(BtPunch(p.getInt("type"), p.getInt("code"), p.getLong("ms")))
        }
      },
    )
    // Both checks throw IllegalArgumentException when the stored SI number or fingerprint
    // disagrees with the decoded card.
    require(card.number == raw.getLong("si_number"))
    require(ReadoutLogic.fingerprint(card) == raw.getString("fingerprint"))
    return card
  }

  private fun routeAssessment(card: BtCard, snapshot: CloudSnapshot): String {
    // SI values are stored as strings; a value that is not numeric never matches, and two matches
    // give REVIEW.
    val participant = snapshot.participants.singleOrNull { it.si.trim().toLongOrNull() == card.number } ?: return "REVIEW"
    val course = snapshot.courses.singleOrNull { it.id == participant.courseId } ?: return "REVIEW"
    if (course.format != "classic") return "REVIEW"
    val codes = ResultLogic.parseCourseCodes(course.controls) ?: return "REVIEW"
    // A card with missing timing is reported only after participant, course and format all pass.
    if (card.start == null || card.finish == null || ReadoutLogic.durationSeconds(card) == null || ReadoutLogic.splits(card).isEmpty()) return "INCOMPLETE"
    // The control codes must match in exact order and count, so an extra or missing punch gives
    // REVIEW.
    return if (card.controls.map { it.code } == codes) "OK" else "REVIEW"
  }

  private fun countSiMatches(si: Long, snapshot: CloudSnapshot) = snapshot.participants.count { it.si.trim().toLongOrNull() == si }

  /**
   * A new formatter is created on each call.
   */
  private fun readDate(ms: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(ms))
}
