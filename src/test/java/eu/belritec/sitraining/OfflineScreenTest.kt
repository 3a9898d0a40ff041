/*
 * Holds the UI helpers shared by the activity tests, and OfflineScreenTest, which works through
 * each tab of the offline module inside MainActivity. The extension functions on MainRule wrap
 * compose lookups: `click` and `type` find nodes by visible text, `confirm` only looks inside
 * dialogs, and `waitFor` polls with the main looper idled so that device and database callbacks
 * land. `openOffline` and `connectUsb` repeat the navigation a user would do and must run in that
 * order when a test needs a connected reader. Tests seed data through TrainingDb, drive the
 * screens with these helpers, then check the database directly.
 */
package eu.belritec.sitraining

import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import eu.belritec.sitraining.devices.Bsm8Station
import eu.belritec.sitraining.devices.ReaderBtDevice
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Lets the helpers take any compose rule whose activity is MainActivity, whatever its first type
 * parameter is.
 */
internal typealias MainRule = AndroidComposeTestRule<*, MainActivity>

/**
 * Formatted once with the ROOT locale, so seeded trainings carry today's date as plain ASCII
 * digits.
 */
private val today: String = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())

/** SI 2123456 (SI8): start 10:00, controls 31 and 32, finish after 3:00. */
internal fun siCard(number: Long = 2_123_456, finishMs: Long = 36_180_000) = BtCard(number, 8, listOf(
    BtPunch(3, 0, 36_000_000), BtPunch(7, 31, 36_060_000), BtPunch(7, 32, 36_120_000), BtPunch(5, 0, finishMs)))

// Dialogs, menus and the top bar have no scroll container to bring the node into view.
internal fun MainRule.click(text: String) = onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick().also { waitForIdle() }
/**
 * Looks only inside a dialog, since the same text (such as "Изтрий") also labels list buttons
 * behind it.
 */
internal fun MainRule.confirm(text: String) = onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick().also { waitForIdle() }
/**
 * Unlike `click`, the scroll is not guarded, so the field must sit in a scrollable container; old
 * text is cleared before typing.
 */
internal fun MainRule.type(field: String, text: String) = onNodeWithText(field).performScrollTo().run { performTextClearance(); performTextInput(text) }
/**
 * Matches on a substring and gives up after 10 s; idling the main looper on each poll runs the
 * handler work that reader callbacks post.
 */
internal fun MainRule.waitFor(text: String) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idle()
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

/** Opens the offline module as a user does: local login, settings, "Разширено · стари локални данни". */
internal fun MainRule.openOffline(selectTraining: String? = null) {
    click("Вход локално без акаунт")
    onNodeWithContentDescription("Настройки").performClick()
    click("Разширено · стари локални данни")
    click("Изтрий стари локални данни")
    // Without a title the active training is left as the module chose it.
    selectTraining?.let { click(it); waitFor("Активна тренировка: $it") }
}

/** Plugs in the BSM8 stand-in and connects it from the "Четци" tab. */
internal fun MainRule.connectUsb(): Bsm8Station {
    // Installed before "Свържи USB" is pressed, so the connect finds the device.
    val station = Bsm8Station.install()
    click("Четци"); click("Свържи USB")
    return station.attach(activity.usb)
}

/** The offline ("legacy") module driven through MainActivity: each test is one job of its tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OfflineScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val db = TrainingDb(ApplicationProvider.getApplicationContext())
    @After fun close() = db.close()

    /** A training with course A (31-32) and runner Иван on it with the card's SI. */
    private fun seed(title: String = "Т1", date: String = today): Long = db.addTraining(title, date).also {
        // SI 2123456 is the default `siCard` number, so an unchanged card matches Иван on course
        // A.
        db.addRunnerForTrainingChecked(it, db.addCourse(it, "A", "31-32"), "Иван", "", "2123456")
    }

    @Test fun trainingsAreAddedEditedFinishedPickedAndDeletedWhenUnused() {
        seed("Стара")
        rule.openOffline()
        rule.type("Име на тренировката", "Вторник")
        rule.click("Запази")
        rule.waitFor("✅ Тренировката е създадена.")
        rule.waitFor("Активна тренировка: Вторник")
        // Index 0 here is the new "Вторник", which is renamed to "Сряда".
        rule.onAllNodesWithText("Редактирай")[0].performClick()
        rule.type("Име на тренировката", "Сряда")
        rule.click("Запази промените")
        rule.waitFor("✅ Промените са запазени.")
        rule.onAllNodesWithText("Приключи")[0].performClick()
        rule.waitFor("✅ Тренировката е приключена и скрита от Live.")
        rule.click("Възобнови")
        rule.waitFor("✅ Тренировката е възобновена.")
        rule.click("Стара")
        rule.waitFor("Активна тренировка: Стара")
        // "Стара" has a course: its delete is refused; the empty "Сряда" goes.
        rule.onAllNodesWithText("Изтрий")[1].performClick()
        rule.waitFor("не може да се изтрие")
        // Closes the refusal and leaves both trainings in place.
        rule.click("Отказ")
        rule.onAllNodesWithText("Изтрий")[0].performClick()
        rule.confirm("Изтрий")
        assertEquals(listOf("Стара"), db.trainings().map { it.title })
        rule.click("← Към сайта")
        // "← Към сайта" leaves the offline module and clears `showLegacy`.
        assertFalse(rule.activity.showLegacy.value)
    }

    @Test fun coursesAreSavedRecomputedOnConfirmAndDeletedWhenUnused() {
        val training = seed()
        val course = db.courses(training).single().id
        db.addResult(training, db.runners().single().id, course, 180, "OK", "31-32")
        rule.openOffline("Т1")
        rule.click("Маршрути")
        // Codes typed with spaces are saved and shown with dashes, as "31-33".
        rule.type("Име на маршрута", "B"); rule.type("КТ, напр. 31-32-33", "31 33")
        rule.click("Запази маршрута")
        rule.waitFor("✅ Маршрутът е запазен.")
        rule.waitFor("31-33")
        // A has a result: editing it asks first, deleting it is refused.
        rule.onAllNodesWithText("Редактирай")[0].performClick()
        rule.type("КТ, напр. 31-32-33", "31-33")
        rule.click("Запази маршрута")
        // A course that has results asks before saving; confirming recomputes Иван's result
        // against 31-33.
        rule.confirm("Да, запази")
        rule.waitFor("✅ Маршрутът е запазен.")
        assertEquals("MP: липсва КТ 33", db.results(training).single().status)
        rule.onAllNodesWithText("Изтрий")[0].performClick()
        rule.waitFor("има 1 резултата и не може да се изтрие")
        rule.click("Отказ")
        // Index 1 is course B, which has no results and is removed after confirmation.
        rule.onAllNodesWithText("Изтрий")[1].performClick()
        rule.confirm("Изтрий")
        assertEquals(listOf("A"), db.courses(training).map { it.title })
    }

    @Test fun runnersGetTheirRouteAndTheSiFromACardWhileTheFieldHasFocus() {
        val training = seed()
        rule.openOffline("Т1")
        val station = rule.connectUsb()
        rule.click("Участници")
        rule.type("Име", "Мария"); rule.type("Клуб", "Витоша")
        rule.click("Маршрут: избери"); rule.click("A")
        // Focusing the SI field puts the screen into waiting for a card, and the read fills in the
        // number.
        rule.onNodeWithText("SI номер").performClick()
        rule.waitFor("Постави SI-картата в четеца")
        station.insert(siCard(2_200_001))
        rule.waitFor("2200001")
        // Only the number was read: no card memory was asked for.
        assertFalse(station.commands.any { it == 0xB1 || it == 0xE1 || it == 0xEF })
        rule.click("Запази участника")
        rule.waitFor("✅ Данните на състезателя са запазени.")
        val maria = db.runners().single { it.name == "Мария" }
        // Мария is stored with the read SI and with route A for this training.
        assertEquals("2200001" to db.courses(training).single().id, maria.si to db.runnerCourses(training)[maria.id])
        // Index 1 is Мария's row, after Иван's.
        rule.onAllNodesWithText("Промяна")[1].performClick()
        rule.type("Клуб", "Черни връх")
        rule.click("Запази участника")
        rule.waitFor("Черни връх")
        rule.onAllNodesWithText("Изтриване")[1].performClick()
        rule.confirm("Изтрий")
        assertEquals(listOf("Иван"), db.runners().map { it.name })
    }

    @Test fun aReadCardIsSavedByHandOrAutomaticallyForTheChosenTraining() {
        val training = seed()
        db.addRunnerForTrainingChecked(training, db.courses(training).single().id, "Петър", "", "2200002")
        rule.openOffline("Т1")
        val station = rule.connectUsb()
        rule.click("Прочит")
        station.insert(siCard())
        rule.waitFor("SI 2123456")
        // 36,180,000 - 36,000,000 ms = 180 s, shown as 0:03:00.
        rule.waitFor("Финал · общо 0:03:00")
        rule.click("Иван")
        rule.waitFor("Статус: OK")
        rule.click("Потвърди и запиши резултата")
        rule.waitFor("Записано: OK · 3:00 · резултат №")
        // The only toggleable node switches on automatic saving for the cards that follow.
        rule.onNode(isToggleable()).performClick()
        // Finish at 36,200,000 ms gives 200 s (3:20), and SI 2200002 belongs to Петър, so the
        // result is saved without a click.
        station.insert(siCard(2_200_002, 36_200_000))
        rule.waitFor("✅ [Т1] Петър · SI 2200002 · OK · 3:20")
        // The same card again is recognised as already saved and adds no second result.
        station.insert(siCard(2_200_002, 36_200_000))
        rule.waitFor("вече записана карта, без дубликат")
        assertEquals(setOf("Петър", "Иван"), db.results(training).map { r -> db.runners().single { it.id == r.runnerId }.name }.toSet())
    }

    @Test fun resultsAreTypedRankedAnalysedComparedAndDeleted() {
        val earlier = seed("Понеделник", "2026-01-05")
        val runner = db.runners().single().id
        // Finish at 36,240,000 ms gives 240 s (4:00) in the earlier training, which appears below
        // as history.
        db.addBleResult(earlier, runner, db.courses(earlier).single().id, siCard(finishMs = 36_240_000), "OK", "reader_bt")
        val training = db.addTraining("Т1", today)
        val course = db.addCourse(training, "A", "31-32")
        // Two card results in Т1: 200 s (3:20) and 180 s (3:00).
        listOf(36_200_000L, 36_180_000L).forEach { db.addBleResult(training, runner, course, siCard(finishMs = it), "OK", "reader_bt") }
        rule.openOffline("Т1")
        rule.click("Резултати")
        rule.click("Иван")
        // The hand-typed 2:50 is 170 s with both controls, so it is OK and becomes the best time.
        rule.type("Време (м:сс)", "2:50"); rule.type("Пробити КТ", "31 32")
        rule.click("Запази тестов резултат")
        rule.waitFor("OK · 2:50")
        rule.click("Всички опити")
        rule.click("Иван · A · OK · 3:20")
        // Control 32 is punched 120 s after the start and 60 s after control 31.
        rule.waitFor("КТ 32 · общо 0:02:00 · отсечка 0:01:00")
        // Three valid laps match the three OK results in Т1: 2:50, 3:00 and 3:20.
        rule.waitFor("Личен рекорд: 2:50 · валидни обиколки: 3")
        rule.waitFor("Водач: 2:50")
        rule.waitFor("2026-01-05 Понеделник: 4:00")
        rule.click("Сравни 1")
        rule.click("Иван · A · OK · 3:00")
        rule.click("Сравни 2")
        // The 3:00 attempt finishes 20 s before the 3:20 one: 180 - 200 = -20.0 s.
        rule.waitFor("Финал: -20.0 с")
        rule.click("Класиране")
        rule.click("Иван · A · OK · 2:50")
        rule.click("Изтрий")
        rule.confirm("Изтрий")
        // Only the typed 170 s result is gone; the two card results remain.
        assertEquals(setOf(200, 180), db.results(training).map { it.seconds }.toSet())
    }

    @Test fun readersAreFoundConnectedAndCheckedFromTheReadersTab() {
        val reader = ReaderBtDevice.install()
        // Location is switched on, so the health line below reads ВКЛ for it.
        shadowOf(rule.activity.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        rule.openOffline()
        rule.click("Четци")
        rule.click("Диагностика: всички BLE устройства")
        rule.waitFor("BLE устройства: 1 · Reader BT: 1")
        // Android refuses BLE scans started less than 6.5 s apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))
        rule.click("Търси Reader BT")
        rule.waitFor("Свържи Reader BT 1000017")
        rule.waitFor("Bluetooth: ВКЛ · Местоположение: ВКЛ")
        rule.click("Свържи Reader BT 1000017 · C8:1F:66:10:00:17")
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); reader.ready }
        rule.click("Скачай")
        // After "Скачай" the Bluetooth reader no longer takes cards.
        assertFalse(rule.activity.bt.isReadyForCards())
        // The station is installed before "Свържи USB", as in `connectUsb`.
        Bsm8Station.install()
        rule.click("Свържи USB")
        rule.waitFor("BSM8 USB отворена")
        rule.click("Провери USB")
        rule.waitFor("VID 0x10C4 · PID 0x800A")
        rule.click("Разкачи")
        rule.waitFor("USB разкачена")
    }
}
