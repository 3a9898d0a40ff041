/*
 * Drives the real MainActivity through its Compose screens under Robolectric, one test per task.
 * Tests click texts and content descriptions through the OnClick semantics action and wait for
 * result texts to appear. The order-0 rule starts TrainingApiServer for anna, points
 * sitraining.api.url at it and marks the network online before the order-1 rule creates the
 * activity. Data is seeded by writing cached site responses or unassigned reads into CloudStore.
 * Devices are attached through the Bsm8Station, ReaderBtDevice and Printer2Device helpers, whose
 * print jobs and inserted cards the tests then check. Every wait idles the main looper and polls
 * for up to 10 seconds.
 */
package eu.belritec.sitraining

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import eu.belritec.sitraining.devices.Bsm8Station
import eu.belritec.sitraining.devices.Printer2Device
import eu.belritec.sitraining.devices.ReaderBtDevice
import eu.belritec.sitraining.site.TrainingApiServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

// SI 12345: start 10:00, controls 31 and 32, finish after 3:00.
private val card = BtCard(12345, 8, listOf(
    BtPunch(3, 0, 36_000_000), BtPunch(7, 31, 36_060_000), BtPunch(7, 32, 36_120_000), BtPunch(5, 0, 36_180_000)))
/**
 * Participant 1 on course 1 (A, controls 31-32) with the card's SI 12345, so the card's punches 31
 * and 32 match his course.
 */
private const val IVAN = """{"id":1,"full_name":"Иван","si_number":"12345","course_id":1}"""

/** The cloud screen's jobs in the order a user meets them: MainActivity with the site and device stand-ins. */
@RunWith(RobolectricTestRunner::class)
class CloudScreenTest {
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    private val site = TrainingApiServer("anna", "secret")

    /**
     * Order 0 makes this rule wrap the activity rule, so the URL property and network state exist
     * before MainActivity starts, and after() runs only once the activity rule has finished.
     */
    @get:Rule(order = 0) val siteRule = object : ExternalResource() {
        override fun before() {
            System.setProperty("sitraining.api.url", site.start().url)
            val manager = app.getSystemService(ConnectivityManager::class.java)!!
            val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
            shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
        }
        override fun after() { site.stop(); System.clearProperty("sitraining.api.url") }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Runs the queued main-looper tasks; waitFor and waitUntil call it on every poll so posted
     * work can reach the screen.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    // Scrolls the node into view when it sits in a scrolling column, then clicks it as accessibility
    // does (the login column is taller than Robolectric's default screen).
    private fun click(node: SemanticsNodeInteraction) =
        node.apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick).also { rule.waitForIdle() }
    private fun click(text: String) = click(rule.onNodeWithText(text))
    /**
     * For texts that several nodes show, such as repeated row buttons; click(text) needs exactly
     * one match.
     */
    private fun clickFirst(text: String) = click(rule.onAllNodesWithText(text).onFirst())
    /**
     * Limits the match to nodes under a dialog, so a dialog button is not mixed up with a screen
     * button of the same text.
     */
    private fun inDialog(text: String, substring: Boolean = false) = click(rule.onNode(hasText(text, substring) and hasAnyAncestor(isDialog())))
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    /**
     * Matches by substring, so waitFor succeeds as soon as any node contains the text.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    private fun waitFor(text: String) = rule.waitUntil(10_000) { idle(); count(text) > 0 }
    private fun waitUntil(done: () -> Boolean) = rule.waitUntil(10_000) { idle(); done() }
    private fun settings() = click(rule.onNodeWithContentDescription("Настройки"))

    /** Training 7 on the phone: classic A (31-32), score B (51-52-53), the given runners and site results. */
    private fun seed(participants: String = IVAN, results: String = "") = CloudStore(app).run {
        val event = """{"id":7,"name":"Т1","training_date":"2025-05-06","location":"Витоша"}"""
        cache("events", """{"events":[$event]}""")
        cache("event:7", """{"event":$event,"courses":[{"id":1,"name":"A","controls":"31-32"},
            {"id":2,"name":"B","controls":"51-52-53","format":"score"}],"participants":[$participants],"results":[$results]}""")
    }
    private fun local() { click("Вход локално без акаунт"); waitFor("Локален режим") }
    private fun readers() { click("Отчитане"); click("Четци и принтер") }
    /**
     * Installs the printer helper, scans and picks it by name, and returns the helper so tests can
     * await its jobs.
     */
    private fun connectPrinter() = Printer2Device.install().also { click("Сканирай"); click("SPORTident Printer 2"); waitFor("Принтерът е свързан") }
    /**
     * The station is installed first and attached to the activity's usb only after the connect
     * button is pressed; the station is returned for inserting cards.
     */
    private fun connectUsb() = Bsm8Station.install().also { click("Свържи USB"); it.attach(rule.activity.usb) }
    // Answers the document picker the screen has just launched.
    private fun answer(uri: Uri) {
        // Takes the intent the activity last started for a result and returns RESULT_OK with the
        // chosen uri, as the system picker would.
        shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        rule.waitForIdle()
    }

    @Test fun siteLoginImportsTheSitesNewTrainings() {
        // A second training is created on the site directly, with a token from the login call, so
        // the check after logging in imports exactly 1 new training.
        val token = CloudApi { null }.post("login", JSONObject().put("email", "anna").put("password", "secret"), false).getString("token")
        CloudApi { token }.post("event_save", JSONObject().put("name", "Сряда").put("training_date", "2025-05-07").put("location", "Лозенец"))
        type("Потребител / имейл", "anna")
        type("Парола", "secret")
        click("Вход")
        waitFor("Влязъл успешно")
        settings()
        click("Провери надеждата обратно")
        waitFor("Импортирани нови тренировки: 1")
        click("Назад")
        waitFor("2025-05-07 · Лозенец")
    }

    @Test fun freeReadoutWithoutLoginPrintsEachCard() {
        click("Свободен прочит и печат")
        click("Свържи принтер")
        val printer = connectPrinter()
        val station = connectUsb()
        click("Прочит")
        // One inserted card must give one print job, with no login and no seeded data.
        station.insert(card)
        waitFor("SI 12345 · изпратено за печат")
        printer.awaitJobs(1)
    }

    @Test fun helpSearchesAndShowsTopics() {
        click(rule.onNodeWithContentDescription("Помощ"))
        click("Live и резултати")
        waitFor("Избраната тренировка, класиране и всички опити")
        type("Търси в помощта", "четец")
        waitFor("Намерени указания:")
        click("Нулирай")
        click("Назад")
        waitFor("Вход локално без акаунт")
    }

    @Test fun liveRefreshesEveryThreeSecondsAndFiltersByCourse() {
        val ok = """{"id":11,"participant_id":1,"course_id":1,"status":"OK","elapsed_ms":180000}"""
        seed(results = ok)
        local()
        click("📊 Live")
        waitFor("Резултати: 1 · успешни: 1")
        seed(results = "$ok,{\"id\":12,\"participant_id\":0,\"si_number\":\"777\",\"course_id\":2,\"status\":\"DNF\",\"elapsed_ms\":0}")
        // Advances the Compose clock by 3 100 ms, just past the three-second refresh, so the
        // reseeded results load: 2 results, still 1 OK because the new one is DNF.
        rule.mainClock.advanceTimeBy(3_100)
        waitFor("Резултати: 2 · успешни: 1")
        // The first node with text B is course B's filter; it keeps only the DNF result for SI
        // 777, which has no participant, so Иван's row goes and the row for 777 stays.
        clickFirst("B")
        waitUntil { count("1. Иван") == 0 }
        assertEquals(1, count("— 777"))
    }

    @Test fun settingsLinkThePhoneSyncAfterConfirmingAndLogOut() {
        local()
        click("Нова")
        type("Име", "Вторник")
        click("Запази")
        waitFor("Запазено на телефона · нова тренировка")
        settings()
        type("Потребител", "anna")
        type("Парола", "secret")
        click("Свържи телефона с акаунт")
        waitFor("Влязъл успешно")
        click("Изпратих телефона в интернет · синхронизирай сега")
        // Syncing waits for this dialog confirmation; the counts then show the one local training
        // as an edit and no results.
        inDialog("Да, изпратих телефона")
        waitFor("Изпратени: 1 промени, 0 резултата")
        click("Излез от акаунта")
        waitFor("Връзката със сайта е прекратена")
    }

    @Test fun settingsCheckTheEquipmentAndOpenTheOldModule() {
        local()
        settings()
        click("🧰 Проверка на оборудването")
        waitFor("! SI четец — общо")
        click("Разширено · стари локални данни")
        click("Изтрий стари локални данни")
        // The button's effect is checked through the activity's showLegacy state rather than on
        // screen.
        assertTrue(rule.activity.showLegacy.value)
    }

    @Test fun settingsArchiveTheJournalAndThePhoneAndRestoreBoth() {
        local()
        settings()
        val resolver = shadowOf(rule.activity.contentResolver)
        // Each button's file goes out and comes back through the picker; restoring asks first.
        for ((save, restore, done) in listOf(
            Triple("Запази авариен backup на телефона", "Импорт на тренировки", "✅ Добавени 0 прочита"),
            Triple("Върни данните от backup", "Обнови данните от сървъра", "✅ Проверен архив"))) {
            // The uri differs per round by the button text's length, so the two rounds use
            // separate streams.
            val uri = Uri.parse("content://test/${save.length}.json")
            // The save writes into this buffer, and its bytes are then served back as the file to
            // restore.
            val file = ByteArrayOutputStream().also { resolver.registerOutputStream(uri, it) }
            click(save)
            answer(uri)
            resolver.registerInputStream(uri, ByteArrayInputStream(file.toByteArray()))
            click(restore)
            answer(uri)
            // Restoring waits on the positive button of the latest alert dialog before the done
            // text appears.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor(done)
        }
    }

    @Test fun trainingsAreEditedOpenedFinishedAndResumed() {
        local()
        for (name in listOf("Вторник", "Сряда")) {
            click("Нова"); type("Име", name); click("Запази"); waitFor(name)
        }
        // The first Редакция button edits the first listed training, which is then renamed.
        clickFirst("Редакция")
        rule.onNodeWithText("Име").performTextReplacement("Вторник вечер")
        click("Запази")
        waitFor("Вторник вечер")
        clickFirst("Отвори")
        waitFor("Отворено от телефона")
        clickFirst("Приключи")
        // Finishing asks for confirmation in a dialog; afterwards one training is active and one
        // finished.
        inDialog("Приключи")
        waitFor("Активни: 1 · Приключени: 1")
        click("Покажи приключените (1)")
        click("Възобнови")
        waitFor("Тренировката е възобновена на телефона.")
    }

    @Test fun coursesAreAddedEditedAsScoreAndDeleted() {
        seed()
        local()
        click("Маршрути")
        type("Маршрут", "C")
        type("КТ · 31 42 53 51", "41 42")
        click("Запази")
        waitFor("Нормален · 41-42")
        // Index 2 is the third edit button: A and B come from seed, so the test takes C to be the
        // third row; the delete below relies on the same order.
        click(rule.onAllNodesWithText("Редакция")[2])
        click("Score")
        type("Точки по КТ · 31:10 42:20 (незадължително)", "41:10")
        click("Запази")
        waitFor("Scorelauf · 41-42")
        click(rule.onAllNodesWithText("Изтрий")[2])
        inDialog("Изтрий")
        waitUntil { count("· 41-42") == 0 }
    }

    // The sketch is checked in the drawn pixels.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun iofXmlImportIsPreviewedAndSketched() {
        seed()
        local()
        click("Маршрути")
        val xml = """<CourseData xmlns="http://www.orienteering.org/datastandard/3.0"><RaceCourseData>
            <Control type="Start"><Id>S1</Id><MapPosition x="0" y="0"/></Control>
            <Control><Id>41</Id><MapPosition x="40" y="30"/></Control><Control><Id>42</Id><MapPosition x="80" y="0"/></Control>
            <Control type="Finish"><Id>F1</Id><MapPosition x="90" y="10"/></Control>
            <Course><Name>D</Name><CourseControl type="Start"><Control>S1</Control></CourseControl><CourseControl><Control>41</Control></CourseControl>
            <CourseControl><Control>42</Control></CourseControl><CourseControl type="Finish"><Control>F1</Control></CourseControl></Course>
            </RaceCourseData></CourseData>"""
        val uri = Uri.parse("content://test/course.xml")
        // The picker answer opened below is served from this registered stream holding the XML.
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(xml.toByteArray()))
        click("Импорт IOF XML")
        answer(uri)
        waitFor("Потвърди импорт · 1 маршрута")
        // The one imported course has map positions for all its controls, so the preview marks it
        // once.
        assertEquals(1, count("Има позиции за схема"))
        inDialog("Потвърди импорт")
        waitFor("Нормален · 41-42")
        click("Схема на маршрута")
        waitFor("Скрий схемата")
        assertEquals(0, count("Няма позиции за схема на този маршрут."))
        rule.onNodeWithText("Нов маршрут").performScrollTo() // the sketch sits just above it
        val view = rule.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // Copies the drawn raster into an int array of ARGB pixels for the colour check below.
        val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        // Overprint purple 0xA626FF, allowing for antialiased edges.
        assertTrue(pixels.any { abs(Color.red(it) - 0xA6) < 24 && abs(Color.green(it) - 0x26) < 24 && abs(Color.blue(it) - 0xFF) < 24 })
    }

    @Test fun participantsTakeTheSiFromTheReaderAreFoundEditedAndDeleted() {
        seed(participants = "")
        local()
        readers()
        val station = connectUsb()
        click("Подготовка")
        click("Участници")
        click("+")
        type("Meno účastníka", "Петър")
        // Tapping the SI field makes the next card read fill it; the test waits for registrationSi
        // before checking the screen.
        click("Číslo SportiDent")
        station.insert(card)
        waitUntil { rule.activity.cloud.registrationSi == "12345" }
        waitFor("12345")
        inDialog("Запази")
        waitFor("SI 12345 · Автоматично по КТ")
        type("Търсене", "zzz")
        waitFor("Няма съвпадения.")
        rule.onNodeWithText("Търсене").performTextReplacement("Пет")
        click("Промени")
        rule.onNodeWithText("Meno účastníka").performTextReplacement("Петя")
        inDialog("Запази")
        waitUntil { rule.activity.cloud.snapshot!!.participants.map { it.name } == listOf("Петя") }
        click("Промени")
        // Deleting takes two dialog steps: the delete button in the edit dialog, then the
        // confirmation.
        inDialog("Vymazať")
        inDialog("Изтрий")
        waitUntil { rule.activity.cloud.snapshot!!.participants.isEmpty() }
    }

    @Test fun liveReadoutRecordsTheCardAndPrintsItsReceipt() {
        seed()
        local()
        val reader = ReaderBtDevice.install()
        // Turns location on before the BT scan that follows.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        readers()
        click("Свържи BT")
        waitFor("Свържи Reader BT 1000017")
        click("Свържи Reader BT 1000017")
        waitUntil { reader.ready }
        val printer = connectPrinter()
        click("Прочит")
        // Index 1 among the toggleable nodes is the auto-print switch; index 0 is auto-record.
        val autoPrint = rule.onAllNodes(isToggleable())[1] // "Автоматичен печат"
        click(autoPrint) // off: this card is printed by hand
        reader.insert(card)
        waitFor("Участник: Иван")
        click("Печат на успешно резултат")
        printer.awaitJobs(1)
        click(autoPrint) // on: the next card prints by itself
        // Shifting every punch by 3 600 000 ms, one hour, gives the same card a different read;
        // with auto-print on, the test expects a second job without a button press.
        reader.insert(card.copy(punches = card.punches.map { it.copy(ms = it.ms + 3_600_000) }))
        printer.awaitJobs(2)
        click(rule.onAllNodes(isToggleable()).onFirst()) // "Автоматичен запис"
        waitFor("Автоматичният запис е изключен")
    }

    // Reading the QR back from the raster needs real drawing.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun qrLinkIsSavedAndTestPrinted() {
        seed()
        local()
        readers()
        val printer = connectPrinter()
        click("Прочит")
        click("QR на бележката · публични резултати")
        type("Публична страница", "https://sample-results.example/race/7")
        click("Запиши QR адреса")
        waitFor("Адресът е записан. QR ще се печата за тази тренировка.")
        click("Провери QR на бележката")
        // The job's QR, read back from the raster, must equal the saved address exactly.
        assertEquals("https://sample-results.example/race/7", printer.awaitJobs(1).single().qr())
    }

    @Test fun unknownCardGetsASlipAndIsRegisteredAndRecorded() {
        seed()
        local()
        readers()
        val printer = connectPrinter()
        val station = connectUsb()
        click("Прочит")
        // SI 55555 matches no seeded participant, so the read goes to review and only a slip is
        // printed.
        station.insert(card.copy(number = 55555))
        waitFor("SI 55555 · въведи участник")
        printer.awaitJobs(1) // its slip
        assertEquals(1, count("Без записан резултат"))
        click("Прочети за проверка (1)")
        inDialog("1. SI 55555", substring = true)
        type("Име и фамилия", "Мария")
        inDialog("Регистрирай и добави в локалния запис")
        // Registering the new runner both clears the unknown read and records one result.
        waitUntil { rule.activity.cloud.unknownCount == 0 && rule.activity.cloud.snapshot!!.results.size == 1 }
        click("Резултати")
        waitFor("1. Мария")
    }

    @Test fun reviewRecordsTheTimeCompletesTheEntryMarksDnfAndPostpones() {
        // Three reads for review: two of Иван (one per action) and one without a finish.
        seed(participants = "$IVAN,{\"id\":2,\"full_name\":\"Ана\",\"si_number\":\"2001\",\"course_id\":0}")
        CloudStore(app).run {
            rememberUnassigned("r1", 7, card, "reader_bt")
            rememberUnassigned("r2", 7, card.copy(punches = card.punches.map { it.copy(ms = it.ms + 3_600_000) }), "reader_bt")
            // Dropping the last punch removes the type-5 punch at 36 180 000 ms, so this read has
            // no finish.
            rememberUnassigned("r3", 7, BtCard(2001, 8, card.punches.dropLast(1)), "reader_bt")
        }
        local()
        click("Отчитане")
        click("Прочети за проверка (3)")
        inDialog("1. SI 12345", substring = true)
        inDialog("Запиши само времето")
        waitFor("Прочети за проверка (2)")
        click("Прочети за проверка (2)")
        inDialog("1. SI 12345", substring = true)
        inDialog("Допъни и участвай")
        waitFor("Прочети за проверка (1)")
        click("Прочети за проверка (1)")
        inDialog("1. SI 2001", substring = true)
        // Postponing keeps the read in review, so the count stays at 1.
        inDialog("Отложи")
        waitFor("Непозната карта — запазена за регистрация")
        click("Прочети за проверка (1)")
        inDialog("1. SI 2001", substring = true)
        inDialog("DNF")
        // The status toggle is found through its sibling label; a chosen status is saved only
        // together with this confirmation.
        click(rule.onNode(isToggleable() and hasAnySibling(hasText("Потвърждавам избрания статус"))))
        inDialog("Запиши само времето")
        waitUntil { rule.activity.cloud.unknownCount == 0 }
        // Three results: Иван's two reads as OK and SI 2001 as DNF.
        assertEquals(listOf("DNF", "OK", "OK"), rule.activity.cloud.snapshot!!.results.map { it.status }.sorted())
    }

    @Test fun printerPrintsATestReceiptRetriesAFailedOneAndDisconnects() {
        local()
        readers()
        val printer = connectPrinter()
        click("Тест")
        printer.awaitJobs(1)
        // While failing is set, the printer helper rejects the job and the ticket lands in the
        // retry list; the retry after clearing it becomes job 2.
        printer.failing = true
        click("Тест билет")
        waitFor("Бележки за проверка/повторение: 1")
        printer.failing = false
        click("Повтори")
        inDialog("Ок")
        printer.awaitJobs(2)
        click("Развържи")
        waitFor("Принтерът е разкачен")
    }

    @Test fun resultsRankPrintEachAttemptAndAnalyseIt() {
        seed(participants = "$IVAN,{\"id\":2,\"full_name\":\"Ана\",\"si_number\":\"2001\",\"course_id\":1}", results =
            """{"id":11,"participant_id":1,"course_id":1,"status":"OK","elapsed_ms":180000,"si_number":"12345","splits_json":"[{\"code\":\"31\"},{\"code\":\"32\"}]"},
            {"id":12,"participant_id":1,"course_id":1,"status":"OK","elapsed_ms":170000,"si_number":"12345"},
            {"id":13,"participant_id":2,"course_id":1,"status":"MP","elapsed_ms":150000,"si_number":"2001","splits_json":"[{\"code\":\"32\"}]"}""")
        local()
        readers()
        val printer = connectPrinter()
        click("Резултати")
        waitFor("1. Иван")
        // Иван has 180 000 and 170 000 ms; only the better 170 000 ms, 02:50, is shown once in the
        // ranking.
        assertEquals(1, count("02:50"))
        // Index 1 is the second analysis button, Ана's MP result, whose splits hold only 32, so 31
        // is reported as missing.
        click(rule.onAllNodesWithText("Анализ")[1])
        waitFor("Липсват или са извън ред: 31")
        waitFor("Няма позиции за схема на този маршрут.")
        inDialog("Затвори")
        click("Всички опити")
        // All attempts lists each of Иван's reads separately, including his second.
        waitFor("Иван · опит 2")
        clickFirst("Печат")
        printer.awaitJobs(1)
    }
}
