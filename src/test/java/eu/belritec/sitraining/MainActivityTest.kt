/*
 * Drives MainActivity end to end under Robolectric, checking its routing of read cards, the BLE
 * scan's permission flow and its archive export, restore and import. Each test launches the
 * activity through the compose rule, seeds or reads data through a TrainingDb of its own, and
 * answers the system document picker through `answer`. A restore or full import takes both steps
 * in order: `answer` picks the file, then `confirmRestore` accepts the dialog that the pick opens.
 * The shared UI helpers (`click`, `waitFor`, `openOffline`, `siCard`) come from
 * OfflineScreenTest.kt.
 */
package eu.belritec.sitraining

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import eu.belritec.sitraining.devices.Bsm8Station
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

/** MainActivity's own jobs: card routing, the BLE scan's permissions, and the archives. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /**
     * Launches MainActivity before each test; every UI helper and `rule.activity` go through it.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Holds the backup, journal and archive files handed to the picker; JUnit deletes them after
     * each test.
     */
    @get:Rule val temp = TemporaryFolder()
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * The tests seed trainings and read them back through this helper, beside the activity's own
     * use of the data.
     */
    private val db = TrainingDb(app)
    @After fun close() = db.close()

    /**
     * Answers the document picker just launched with a file, through the activity-result registry.
     * The file is served as a document (Robolectric opens no file descriptors without --add-opens).
     */
    private fun answer(file: File) {
        // A content URI, so the activity's resolver goes to the suppliers below; the file name
        // keeps different files apart.
        val uri = Uri.parse("content://test/${file.name}")
        shadowOf(rule.activity.contentResolver).run {
            // Both directions are registered, so one `answer` serves a create-document picker
            // (export writes) and an open-document picker (restore reads).
            registerOutputStreamSupplier(uri) { FileOutputStream(file) }
            registerInputStreamSupplier(uri) { FileInputStream(file) }
        }
        // Takes the next pending launch from the shadow's queue, so each `answer` must follow
        // exactly one picker launch.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        // Delivers RESULT_OK with the URI to the launcher registered under that request code, as
        // if the user had chosen the file.
        rule.activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }
    private fun confirmRestore() {
        // The restore question is a platform AlertDialog rather than a compose dialog, so the
        // shadow finds it and presses its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        rule.waitForIdle()
    }
    /**
     * Lists the modes of the readouts that the activity's safety journal returns.
     */
    private fun modes() = rule.activity.safety.latest().map { it.mode }

    /**
     * `latest()` lists the newest read first: 2200003 from the offline module (local_training),
     * 2200002 after local login (phone_training), then 2200001 from free print.
     */
    @Test fun everyCardIsJournaledFirstThenGoesToFreePrintTheCloudOrTheOfflineModule() {
        val station = Bsm8Station.install()
        rule.click("Свободен прочит и печат")
        rule.click("Четци и принтер"); rule.click("Свържи USB")
        // The station is attached only after "Свържи USB", because it attaches to the activity's
        // `usb`.
        station.attach(rule.activity.usb)
        rule.click("Прочит")
        station.insert(siCard(2_200_001))
        rule.waitFor("SI 2200001 · избери принтер за печат")
        rule.click("Назад"); rule.click("Вход локално без акаунт")
        station.insert(siCard(2_200_002))
        // The cloud's last card is not a compose node, so the wait polls it directly, idling the
        // main looper each time so posted callbacks run.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); rule.activity.cloud.lastCard?.number == 2_200_002L }
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.click("Разширено · стари локални данни"); rule.click("Изтрий стари локални данни")
        rule.click("Прочит")
        station.insert(siCard(2_200_003))
        rule.waitFor("SI 2200003")
        assertEquals(listOf("local_training", "phone_training", "free_print"), modes())
    }

    @Test fun bleScanAsksForThePermissionsAndShowsTheBluetoothHealth() {
        rule.openOffline()
        rule.click("Четци")
        rule.click("Търси Reader BT")
        val request = shadowOf(rule.activity).lastRequestedPermission
        // Answers the captured request with a denial for each permission it asked for, and an
        // array of the same length.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        rule.waitFor("Разрешенията не са дадени.")
        rule.waitFor("Разрешение BLUETOOTH_SCAN: НЕ")
    }

    @Test fun offlineBackupIsExportedAndRestoredAfterConfirmation() {
        db.addTraining("Т1", "2026-01-05")
        val file = temp.newFile("backup.json")
        rule.openOffline()
        rule.click("Архив")
        rule.click("Създай архив"); answer(file)
        rule.waitFor("✅ Архивът е записан успешно.")
        // Added after the export, so it is missing from the archive.
        db.addTraining("Т2", "2026-01-06")
        rule.click("Възстанови от архив"); answer(file); confirmRestore()
        rule.waitFor("✅ Данните са възстановени от архива.")
        // Only Т1 is left, so the restore replaced the trainings rather than merging them.
        assertEquals(listOf("Т1"), db.trainings().map { it.title })
    }

    @Test fun safetyJournalIsArchivedAndRecoveredAfterConfirmation() {
        // A journal from another phone: its own database beside this one.
        val other = object : ContextWrapper(app) {
            // Returns the wrapper itself, so the overridden database path also holds wherever the
            // application context is asked for.
            override fun getApplicationContext(): Context = this
            // The "other_" prefix gives this store its own database file, apart from the
            // activity's journal.
            override fun getDatabasePath(name: String) = super.getDatabasePath("other_$name")
        }
        // One read of the default card (SI 2123456) from "Reader BT"; `use` closes the other store
        // once its JSON is written.
        val journal = temp.newFile("journal.json").apply { writeText(ReadoutSafetyStore(other).use { it.remember(siCard(), "Reader BT", "local_training"); it.exportJson() }) }
        val file = temp.newFile("archive.json")
        rule.openOffline()
        rule.click("Архив")
        rule.click("Възстанови журнала"); answer(journal); confirmRestore()
        rule.waitFor("✅ Добавени 1 прочита")
        rule.waitFor("Защитен журнал: 1 прочита")
        rule.click("Архивирай журнала"); answer(file)
        rule.waitFor("✅ Журналът е архивиран.")
        // The archive written after the import holds that read under data.raw_reads, so its SI
        // number is the default card's.
        val reads = JSONObject(file.readText()).getJSONObject("data").getJSONArray("raw_reads")
        assertEquals(2_123_456L, reads.getJSONObject(0).getLong("si_number"))
    }

    @Test fun fullPhoneArchiveIsImportedOnlyOverTheSameOrEmptyTrainings() {
        db.addTraining("Т1", "2026-01-05")
        val file = temp.newFile("full.json")
        rule.openOffline()
        rule.click("Архив")
        rule.click("Създай пълен архив"); answer(file)
        rule.waitFor("✅ Пълният архив на телефона е създаден.")
        // The archive holds TrainingBackup's current version, which the import accepts.
        assertEquals(3, JSONObject(file.readText()).getJSONObject("offline_trainings").getInt("version"))
        // The phone still holds the same trainings the archive was made from, so the import is
        // checked and confirmed.
        rule.click("Внеси пълен архив"); answer(file); confirmRestore()
        rule.waitFor("✅ Проверен архив.")
        db.addTraining("Т2", "2026-01-06")
        // No `confirmRestore` here: the trainings now differ (Т2 was added), so the import is
        // refused before any question is asked.
        rule.click("Внеси пълен архив"); answer(file)
        rule.waitFor("⛔ Импортът е отказан, без промени: Тренировките в телефона са различни")
    }
}
