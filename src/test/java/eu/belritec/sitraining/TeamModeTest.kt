/*
 * Robolectric tests drive team mode through the panel in MainActivity's cloud settings. An
 * organizer creates a session, listens on TeamLanProbe.PORT, shares a training, takes reads and
 * stages them for cloud review. A joiner refuses its own invitation, joins by a scanned QR code,
 * adds the shared training and sends reads. The other phone lives in the same process: it is
 * either raw JSON lines sent by ask, or an OtherPhone context running its own TeamLanProbe with
 * separate prefs and databases. TeamModeRulesTest drives the probe directly: it refuses a wrong
 * session, ignores repeated batches and accepts again after a restart.
 */
package eu.belritec.sitraining

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Locale.ROOT keeps the digits ASCII. The same string serves as the training date and inside the
 * expected panel texts.
 */
private val today: String = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())

// SI 12345: start, controls 31 and 32, finish after 3:00.
private val card = BtCard(12345, 8, listOf(
    BtPunch(3, 0, 36_000_000), BtPunch(7, 31, 36_060_000), BtPunch(7, 32, 36_120_000), BtPunch(5, 0, 36_180_000)))

/**
 * The runner's SI number 12345 is the number of card, so a read of that card matches this runner.
 * The training id is returned.
 */
private fun seedTraining(db: TrainingDb): Long = db.addTraining("Т1", today).also {
    db.addRunnerForTrainingChecked(it, db.addCourse(it, "A", "31-32"), "Иван", "", "12345")
}

/** The second phone in this process: its own prefs and databases, so its own device id. */
private class OtherPhone(base: Context) : ContextWrapper(base) {
    /**
     * Returning this keeps code that asks for the application context inside the prefixed stores.
     */
    override fun getApplicationContext(): Context = this
    /**
     * With its own preferences file, this phone keeps its own session setup and device id.
     */
    override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("other_$name", mode)
    override fun getDatabasePath(name: String): File = super.getDatabasePath("other_$name")
}

/** One JSON line to the organizer on 127.0.0.1 and its one-line answer, as another phone sends it. */
private fun ask(session: String?, protocol: String, payload: JSONObject? = null, device: String = UUID.randomUUID().toString()) =
    Socket("127.0.0.1", TeamLanProbe.PORT).use { socket ->
        socket.soTimeout = 8000
        // A null session leaves out session_id, and putOpt drops a null payload. Each call uses a
        // fresh random device id unless one is given.
        val request = JSONObject().put("protocol", protocol).put("session_id", session).put("device_id", device).putOpt("payload", payload)
        // The trailing newline ends the line the organizer reads. soTimeout makes the one-line
        // read fail after 8 s instead of hanging.
        socket.getOutputStream().write((request.toString() + "\n").toByteArray())
        JSONObject(socket.getInputStream().bufferedReader().readLine())
    }

/** Team mode through the panel in cloud settings; the other phone is a socket client or a second TeamLanProbe. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp") // the login form does not fit 470dp; a wider window makes dialogs with text fields loop (robolectric#8460)
class TeamModeTest {
    /**
     * The rule starts MainActivity before each test. app is the same context, so TrainingDb(app)
     * and CloudStore(app) see the data the UI uses.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app: Context = ApplicationProvider.getApplicationContext()

    // Dialogs and the login form have no scroll container to bring the node into view.
    private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick().also { rule.waitForIdle() }
    /**
     * The main looper is idled on every poll, so work posted to it runs before the text is
     * searched for. Partial text matches count, and the wait gives up after 10 s.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Every test enters the panel this way: local login without an account, then settings, then
     * team mode.
     */
    private fun openPanel() {
        click("Вход локално без акаунт")
        rule.onNodeWithContentDescription("Настройки").performClick()
        click("Отвори екипен режим · QR и Wi-Fi")
    }
    // Answers the document picker or QR scanner the panel has just launched.
    private fun answer(data: Intent) {
        // This must follow the click that launched the picker or scanner, because it answers the
        // last intent started for a result.
        shadowOf(rule.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, data) }
        rule.waitForIdle()
    }
    /**
     * These URIs serve data only after they are registered with the shadow content resolver.
     */
    private fun document(name: String) = Uri.parse("content://team.test/$name")

    @Test fun organizerSharesTrainingReceivesReadsAndStagesThemForCloudReview() {
        seedTraining(TrainingDb(app))
        // The cached event 7 mirrors the local training: same name, date and course, and one
        // participant with SI 12345. This lets the pre-check find the read's number exactly once.
        CloudStore(app).run {
            cache("events", """{"events":[{"id":7,"name":"Т1","training_date":"$today"}]}""")
            cache("event:7", """{"event":{"id":7,"name":"Т1","training_date":"$today"},"courses":[{"id":1,"name":"A","controls":"31-32"}],
                "participants":[{"id":1,"full_name":"Иван","si_number":"12345","course_id":1}]}""")
        }
        openPanel()
        click("Създай сесия (организатор)")
        // The click above created the session, and the same prefs now give its id.
        val session = TeamSessionSetup(app).sessionId
        click("Стартирай приемане по Wi-Fi")
        waitFor("Готов за проверка на порт 18787")
        // The QR needs this machine's LAN address; without one the panel says so instead.
        if (isValidLanIpv4(TeamLanProbe(TeamSessionSetup(app), rule.activity.safety, rule.activity.db, app).localIpv4())) {
            rule.onNodeWithContentDescription("QR код за екипна тренировка").assertExists()
        } else waitFor("Няма локален IPv4 адрес")
        // This picks the seeded training as the one to share.
        click("Избери")
        waitFor("✅ Готова за получаване: Т1")

        // A probe with the right session is answered with that session id.
        assertEquals(session, ask(session, "si-training-lan-probe-v1").getString("session_id"))
        waitFor("✅ Вторият телефон се свърза успешно")
        assertEquals("Т1", ask(session, "si-training-training-v1").getJSONObject("payload").getString("title"))
        // The batch is built in OtherPhone's separate stores, as a joining phone would hold it.
        val reads = JSONObject(ReadoutSafetyStore(OtherPhone(app)).apply { remember(card, "reader_bt", "readout") }.teamPendingBatch(0).first)
        // One result is added because card matches the runner seeded above.
        assertEquals(1, ask(session, "si-training-raw-transfer-v1", reads).getInt("results_added"))
        // The panel's counts below are expected only after the compose clock has moved on by 2 100
        // ms.
        rule.mainClock.advanceTimeBy(2_100)
        waitFor("Получени нови SI прочити: 1 · Добавени резултати: 1")
        waitFor("Резултати: 1")
        waitFor("✅ Wi-Fi обмен — готово")

        click("Предварителна проверка")
        waitFor("Еднозначен SI номер: 1 · непознат: 0")
        click("Подготви за проверка")
        waitFor("✅ За проверка: 1 (стриктно съвпадение: 1, ръчна проверка: 0)")
        // The staged read waits in the cloud store for event 7, not yet assigned.
        assertEquals(1, CloudStore(app).countUnassigned(7))

        click("Спри приемането")
        waitFor("Wi-Fi приемането е спряно.")
        // Once the listener has closed, connecting fails, and runCatching turns that failure into
        // the end of the wait.
        rule.waitUntil(5_000) { runCatching { Socket("127.0.0.1", TeamLanProbe.PORT).close() }.isFailure }
    }

    @Test fun organizerSavesInvitationAndDeletesATrainingAfterItsArchive() {
        seedTraining(TrainingDb(app))
        openPanel()
        click("Създай сесия (организатор)")
        val invitation = ByteArrayOutputStream()
        val archive = ByteArrayOutputStream()
        // Whatever the app writes to these two URIs lands in the byte streams, so the test can
        // read it back.
        shadowOf(rule.activity.contentResolver).run {
            registerOutputStream(document("invite.json"), invitation)
            registerOutputStream(document("archive.json"), archive)
        }
        click("Запази покана като файл")
        answer(Intent().setData(document("invite.json")))
        waitFor("✅ Поканата е записана.")
        assertEquals(TeamSessionSetup(app).sessionId, JSONObject(invitation.toString()).getString("session_id"))

        click("Изтрий от старата база")
        // Deleting requires typing the confirmation word. The archive is saved first, and only
        // then is the training deleted.
        rule.onNodeWithText("Напиши ИЗТРИЙ").performTextInput("ИЗТРИЙ")
        click("Запази архив и изтрий")
        answer(Intent().setData(document("archive.json")))
        waitFor("✅ Архивът е записан и тренировката е изтрита от старата база.")
        assertTrue(archive.toString().contains("Т1"))
        assertTrue(TrainingDb(app).trainings().isEmpty())
    }

    @Test fun joinerRefusesOwnInvitationJoinsByQrAddsTheTrainingAndSendsReads() {
        val other = OtherPhone(app)
        // The organizer runs in OtherPhone with its own session, database and probe. It shares the
        // seeded training before it starts.
        val organizerSetup = TeamSessionSetup(other).apply { createSession() }
        val organizerDb = TrainingDb(other)
        val organizer = TeamLanProbe(organizerSetup, ReadoutSafetyStore(other), organizerDb, other)
        val shared = seedTraining(organizerDb)
        organizer.sharedTrainingId = shared
        // The finally block below stops this probe even when an assertion fails, so the port is
        // freed for the next test.
        organizer.start {}
        try {
            rule.waitUntil(5_000) { organizer.diagnostics().listening }
            val safety = ReadoutSafetyStore(app).apply { remember(card, "reader_bt", "readout") }
            openPanel()
            // This invitation names this phone's own device id as organizer, so the panel has to
            // refuse it.
            shadowOf(rule.activity.contentResolver).registerInputStream(document("own.json"), ByteArrayInputStream(
                JSONObject().put("format", "eu.belritec.sitraining.team_invite").put("version", 1)
                    .put("session_id", UUID.randomUUID().toString()).put("organizer_id", TeamSessionSetup(app).deviceId).toString().toByteArray()))
            click("Зареди покана от файл")
            answer(Intent().setData(document("own.json")))
            waitFor("⛔ Поканата е отказана: Този телефон вече е водещ за поканата")

            click("Сканирай QR")
            // The scanner's answer comes in the SCAN_RESULT extra. It points the joiner at the
            // organizer's session on 127.0.0.1.
            answer(Intent().putExtra("SCAN_RESULT", JSONObject().put("format", "eu.belritec.sitraining.team_qr").put("version", 1)
                .put("session_id", organizerSetup.sessionId).put("organizer_id", organizerSetup.deviceId)
                .put("host_ip", "127.0.0.1").put("port", TeamLanProbe.PORT).toString()))
            waitFor("✅ Връзката е проверена. Сесията съвпада.")
            waitFor("Допълнителен телефон")

            click("Вземи общата тренировка")
            // The preview counts one route and one participant, as seedTraining added them.
            waitFor("За добавяне: Т1 ($today) · 1 маршрута · 1 участници")
            click("Добави")
            click("Потвърди")
            waitFor("✅ Добавена е тренировката: Т1")

            click("Изпрати чакащите прочити")
            waitFor("✅ Потвърдени 1 прочита (1 партиди)")
            // The read reached the organizer's database through the socket.
            assertEquals(1, organizerDb.trainingResultCount(shared))
            // Every 15 s while the box is ticked: the next read goes without a click.
            safety.remember(card.copy(punches = card.punches.map { it.copy(ms = it.ms + 3_600_000) }), "reader_bt", "readout")
            // The checkbox has no text of its own, so it is found as the toggleable node beside
            // its label.
            rule.onNode(isToggleable() and hasAnySibling(hasText("Автоматично изпращане", substring = true))).performScrollTo().performClick()
            rule.waitUntil(10_000) { organizerDb.trainingResultCount(shared) == 2 }
        } finally {
            organizer.stop()
        }
    }
}

/** The organizer's rules, with its probe and a socket client of another device id (own invitations: see the joiner test). */
@RunWith(RobolectricTestRunner::class)
class TeamModeRulesTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val setup = TeamSessionSetup(app)
    private val db = TrainingDb(app)
    /**
     * All three parts share the app's stores. stop() runs after every test, so the port is free
     * for the next one.
     */
    private val probe = TeamLanProbe(setup, ReadoutSafetyStore(app), db, app)

    @After fun stop() = probe.stop()

    @Test fun wrongSessionIsRefusedAndASecondBatchOfTheSameReadsAddsNothing() {
        val session = setup.createSession()
        probe.sharedTrainingId = seedTraining(db)
        probe.start {}
        // Polls until the server socket is accepting.
        while (!probe.diagnostics().listening) Thread.sleep(20)
        assertEquals("session mismatch", ask(UUID.randomUUID().toString(), "si-training-lan-probe-v1").getString("error"))
        // A request carrying the organizer's own device id is refused too.
        assertEquals("session mismatch", ask(session, "si-training-lan-probe-v1", device = setup.deviceId).getString("error"))
        val reads = JSONObject(ReadoutSafetyStore(OtherPhone(app)).apply { remember(card, "reader_bt", "readout") }.teamPendingBatch(0).first)
        assertEquals(1, ask(session, "si-training-raw-transfer-v1", reads).getInt("results_added"))
        // The same batch again adds no reads and no results, and the training keeps one result.
        val second = ask(session, "si-training-raw-transfer-v1", reads)
        assertEquals(0, second.getInt("added"))
        assertEquals(0, second.getInt("results_added"))
        assertEquals(1, db.trainingResultCount(probe.sharedTrainingId))
    }

    /**
     * The old accept loop is still blocked on the open client when start is called again. The new
     * start must still bind and serve.
     */
    @Test fun serverStartedAgainWhileTheStoppedLoopStillServesAClientKeepsAccepting() {
        val session = setup.createSession()
        probe.start {}
        while (!probe.diagnostics().listening) Thread.sleep(20)
        Socket("127.0.0.1", TeamLanProbe.PORT).use {
            Thread.sleep(200) // accepted: the loop now waits for this client's line
            probe.pause()
            probe.start {}
        }
        val end = System.currentTimeMillis() + 5_000
        // The wait ends when two switched-on events are logged, or after 5 s without failing. The
        // ask below is the real check.
        while (probe.diagnostics().events.count { it.contains("включено") } < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(session, ask(session, "si-training-lan-probe-v1").getString("session_id"))
    }
}
