/*
 * Checks the offline data layer on real SQLite, without any UI: TrainingDb's trainings, courses,
 * runners and results, its JSON backup, the ReadoutSafetyStore journal, and
 * AutomaticReadoutLogic's choice of runner and course. Each test builds its data through
 * TrainingDb and then checks what it stores or recomputes. The `decide` helper gathers the same
 * inputs that an automatic readout would use from the database and the fixed card.
 */
package eu.belritec.sitraining

import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** TrainingDb, TrainingBackup, ReadoutSafetyStore and the automatic readout decision on real SQLite. */
@RunWith(RobolectricTestRunner::class)
class OfflineDataTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val db = TrainingDb(context)
    /**
     * Starts at 10:00 (36,000,000 ms), punches 31 at 10:01 and 32 at 10:02:30, and finishes at
     * 10:03:20, so its time is 200 s.
     */
    private val card = BtCard(8123456, 15, listOf(
        BtPunch(3, 0, 36_000_000), BtPunch(7, 31, 36_060_000), BtPunch(7, 32, 36_150_000), BtPunch(5, 0, 36_200_000)
    ))

    @After fun close() = db.close()

    /**
     * Passes the runners whose SI text equals the card number, the training's runner-to-course
     * map, each course's codes and the punched codes, so the decision sees exactly what is in the
     * database.
     */
    private fun decide(trainingId: Long) = AutomaticReadoutLogic.decide(
        card.number, ReadoutLogic.durationSeconds(card), ReadoutLogic.splits(card).isNotEmpty(),
        db.runners().filter { it.si == card.number.toString() }.map { it.id }, db.runnerCourses(trainingId),
        db.courses(trainingId).associate { it.id to it.codes }, card.controls.map { it.code })

    @Test fun readoutIsSavedOnceAndRecomputedWhenTheCourseChanges() {
        val training = db.addTraining("Вторник", "2026-12-15")
        val course = db.addCourse(training, "Къс", "31-32")
        val runner = db.addRunnerForTrainingChecked(training, course, "Ана", "ОК Витоша", "8123456")!!
        val decision = decide(training)
        assertEquals(AutomaticReadoutDecision(runner, course, "OK"), decision)
        // The first save returns a positive row id.
        assertTrue(db.addBleResult(training, runner, course, card, decision.status, "bsm8_usb") > 0)
        assertTrue(db.hasReadout(training, card))
        // The same card for the same training is refused with -1 instead of being stored twice.
        assertEquals(-1L, db.addBleResult(training, runner, course, card, decision.status, "bsm8_usb"))
        assertTrue(db.updateCourse(course, "Къс", "31-33"))
        // Changing the course to 31-33 recomputes the stored result: the card has no 33, so it
        // becomes MP.
        assertEquals("MP: липсва КТ 33", db.results(training).single().status)
        // A training that has results is not deleted.
        assertFalse(db.deleteTrainingIfUnused(training))
        // An impossible calendar date is rejected.
        assertFalse(db.updateTraining(training, "Вторник", "2026-02-30"))
    }

    @Test fun decisionGivesTheReasonForUnknownSharedAndAmbiguousCards() {
        val training = db.addTraining("Сряда", "2026-12-16")
        val course = db.addCourse(training, "Дълъг", "31-32")
        assertEquals("SI 8123456 не е регистрирана. Добави участника.", decide(training).reason)
        db.addRunnerForTrainingChecked(training, course, "Ана", "", "8123456")
        // A second runner outside the training with the same SI makes the owner ambiguous.
        db.addRunner("Боби", "", "", "8123456")
        assertEquals("SI 8123456 принадлежи на повече от един участник.", decide(training).reason)
        db.deleteRunnerIfUnused(db.runners().single { it.name == "Боби" }.id)
        // Course "31" is also satisfied by the punches 31 and 32, so two courses now match.
        db.addCourse(training, "Кратък", "31")
        assertEquals("Повече от един маршрут съвпада. Избери маршрут ръчно.", decide(training).reason)
    }

    @Test fun backupRoundTripRestoresTheTrainings() {
        val training = db.addTraining("Петък", "2026-12-18")
        db.setTrainingFinished(training, true)
        val course = db.addCourse(training, "Къс", "31-32")
        db.addRunnerForTrainingChecked(training, course, "Ана", "", "8123456")
        val json = db.exportBackup()
        // The backup carries version 3, the version that MainActivityTest also expects from the
        // full archive.
        assertEquals(3, JSONObject(json).getInt("version"))
        db.deleteTrainingWithResults(training)
        db.restoreBackup(json)
        // The restored training keeps its id, title, date and finished flag.
        assertEquals(listOf(Training(training, "Петък", "2026-12-18", true)), db.trainings())
        // The runner's course assignment comes back pointing at the same course id.
        assertEquals(mapOf(db.runners().single().id to course), db.runnerCourses(training))
    }

    @Test fun safetyJournalImportAddsAMissingReadOnce() {
        val store = ReadoutSafetyStore(context)
        store.remember(card, "Reader BT", "phone_training")
        val json = store.exportJson()
        // Closing the store and then deleting its database file leaves the next store empty.
        store.close(); context.deleteDatabase("si_training_safety.db")
        val empty = ReadoutSafetyStore(context)
        assertEquals(1, empty.importJson(json).reads)
        // The second import finds the read already present and adds nothing.
        assertEquals(0, empty.importJson(json).reads)
        assertEquals(card.number, empty.latest().single().si)
        empty.close()
    }
}
