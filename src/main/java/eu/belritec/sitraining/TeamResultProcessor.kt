/*
 * Imports a team's raw card readouts into one training and reports how many were added, how many
 * were already stored and how many need manual review. Each read's embedded card JSON is rebuilt
 * into a BtCard and checked against the read's own SI number and fingerprint. Readouts the
 * database already holds are skipped. For the rest, AutomaticReadoutLogic picks the runner and
 * course before addBleResult stores the result.
 */
package eu.belritec.sitraining

import org.json.JSONObject

internal object TeamResultProcessor {
    data class Report(val added: Int, val duplicates: Int, val review: Int)

    fun accept(db: TrainingDb, trainingId: Long, raw: JSONObject): Report {
        require(db.trainings().any { it.id == trainingId }) { "Избраната тренировка не съществува." }
        val reads = raw.getJSONObject("data").getJSONArray("raw_reads")
        val runners = db.runners()
        val runnerCourses = db.runnerCourses(trainingId)
        val courseCodes = db.courses(trainingId).associate { it.id to it.codes }
        var added = 0; var duplicates = 0; var review = 0
        /**
         * Any exception inside an item, including a failed require, sends that read to review and
         * moves on to the next one.
         */
        for (i in 0 until reads.length()) try {
            val item = reads.getJSONObject(i)
            val cardJson = JSONObject(item.getString("card_json"))
            val punches = cardJson.getJSONArray("punches")
            val card = BtCard(cardJson.getLong("number"), cardJson.getInt("family"), (0 until punches.length()).map { index ->
                val punch = punches.getJSONObject(index); BtPunch(punch.getInt("type"), punch.getInt("code"), punch.getLong("ms"))
            })
            // A card that does not match its declared SI number or fingerprint throws here and is
            // counted for review.
            require(card.number == item.getLong("si_number") && ReadoutLogic.fingerprint(card) == item.getString("fingerprint"))
            if (db.hasReadout(trainingId, card)) { duplicates++; continue }
            // Runners match when their trimmed SI text equals the card number, so " 123 " matches
            // card 123.
            val siRunners = runners.filter { it.si.trim() == card.number.toString() }.map { it.id }
            val decision = AutomaticReadoutLogic.decide(card.number, ReadoutLogic.durationSeconds(card), ReadoutLogic.splits(card).isNotEmpty(), siRunners, runnerCourses, courseCodes, card.controls.map { it.code })
            if (!decision.canSave) { review++; continue }
            // A non-positive id from the insert is counted as a duplicate.
            if (db.addBleResult(trainingId, decision.runnerId, decision.courseId, card, decision.status, "reader_bt") > 0L) added++ else duplicates++
        } catch (_: Exception) { review++ }
        return Report(added, duplicates, review)
    }
}
