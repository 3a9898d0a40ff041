/*
 * The activity links the USB reader, the Bluetooth reader and the printer to three stores: the
 * local training database, the raw-readout safety journal and the cloud controller. It exposes
 * Compose state that MainActivityContent draws. Every card read from either reader goes through
 * handleCardNumber or handleNewCard. A full card is first written to the journal, then routed by
 * mode: the free-print screen, the legacy local training with optional automatic saving, or the
 * cloud phone training. Backups go through the system document picker, and a combined phone
 * archive is checked and previewed before any store is touched. onCreate builds the stores before
 * the readers and the printer because their listeners write into those stores.
 */
package eu.belritec.sitraining

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * All of these are set in onCreate, and touching one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var db: TrainingDb; lateinit var usb: UsbReader; lateinit var bt: ReaderBt; lateinit var printer: SportidentPrinter
    lateinit var safety: ReadoutSafetyStore
    /**
     * When true, the local training screens are shown and reads are routed there. When false,
     * reads go to the cloud controller.
     */
    val showLegacy = mutableStateOf(false)
    val legacyStartTab = mutableIntStateOf(0)
    /**
     * A counter incremented after every journal write or import. Only the change matters, so state
     * readers recompose; the number itself means nothing.
     */
    val safetyRevision = mutableIntStateOf(0)
    val safetyMessage = mutableStateOf("")
    lateinit var cloud: CloudController
    /**
     * Keeps the free-print screen's request across a pause. onPause clears freePrintActive, and
     * onResume sets it again only when this flag is true.
     */
    private var freePrintScreenRequested = false
    val printerStatus = mutableStateOf("Принтерът не е свързан"); val usbStatus = mutableStateOf("USB не е свързана")
    val readoutSource = mutableStateOf("Четец не е избран"); val btStatus = mutableStateOf("Няма Bluetooth връзка")
    val btHealth = mutableStateOf("Проверка на Bluetooth настройките…")
    /**
     * Carries the scanBt argument over the permission request, because the permissions callback
     * receives only the grant results.
     */
    private var pendingOnlyReader = true
    val btDiagnostics = mutableStateOf("BLE търсенето още не е стартирано.")
    /**
     * Each pair is (name, address). The discovered callback skips addresses already listed, and
     * startScanWhenReady empties the list before each scan.
     */
    val btDevices = mutableStateListOf<Pair<String, String>>()
    val lastCard = mutableStateOf<BtCard?>(null)
    private val freePrintActive = mutableStateOf(false)
    val freePrintAutomatically = mutableStateOf(true)
    val freeLastCard = mutableStateOf<BtCard?>(null)
    val freeLastReceipt = mutableStateOf<PrintReceipt?>(null)
    val freeReadCount = mutableIntStateOf(0)
    val freeReadMessage = mutableStateOf("Постави SI-карта")
    /**
     * A value of 0 or below turns off automatic result saving in handleNewCard. onPause and
     * restoreArchive both reset it to 0.
     */
    val automaticTrainingId = mutableLongStateOf(0)
    val automaticLog = mutableStateListOf<String>()
    val registrationFieldFocused = mutableStateOf(false)
    val registrationRead = mutableStateOf<RegistrationCardRead?>(null)
    /**
     * Incremented for every registration read, so two reads of the same SI number still give
     * RegistrationCardRead values with different first fields.
     */
    private var registrationSequence = 0L
    /**
     * The launchers are registered as property initializers, so registration happens while the
     * activity is being constructed, before it starts, as the Activity Result API requires.
     */
    private val saveSafetyArchive = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) try {
            val json = safety.exportJson()
            // The "wt" mode truncates an existing file, so a shorter export leaves no tail of old
            // content. A null stream turns into an error that the catch shows as the message.
            contentResolver.openOutputStream(uri, "wt")?.writer(Charsets.UTF_8)?.buffered()?.use { it.write(json) }
                ?: error("Не може да се запише архивът")
            safetyMessage.value = "✅ Журналът е архивиран. Запази файла на сигурно място."
        } catch (e: Exception) { safetyMessage.value = "Грешка при архивиране: ${e.localizedMessage}" }
    }
    /**
     * Nothing is imported until the user confirms. The report counts from importJson are then
     * shown as the result.
     */
    private val openSafetyRecovery = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) AlertDialog.Builder(this)
            .setTitle("Възстанови защитния журнал")
            .setMessage("Ще добавим липсващите сурови прочити и диагностични записи. Няма да заменяме класирането или да изпращаме резултати към сайта. Печатните задачи ще се оставят за ръчна проверка. Продължаваш ли?")
            .setNegativeButton("Отказ", null)
            .setPositiveButton("Импортирай") { _, _ -> try {
                val text = contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: error("Файлът не може да бъде отворен")
                // The revision is bumped only after importJson returns, so a failed import leaves
                // the counter and the views unchanged.
                val report = safety.importJson(text); safetyRevision.intValue++
                safetyMessage.value = "✅ Добавени ${report.reads} прочита, ${report.prints} печатни задачи, ${report.connections} събития. Провери резултатите и печата ръчно."
            } catch (e: Exception) { safetyMessage.value = "⛔ Възстановяването е отказано: ${e.localizedMessage}" }
            }.show()
    }
    /**
     * Locale.ROOT keeps ASCII digits in the 13-character yyyyMMdd-HHmm stamp, whatever the device
     * language.
     */
    fun exportSafetyArchive() { saveSafetyArchive.launch("si-training-readouts-${SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(Date())}.json") }
    /**
     * JSON, plain-text and generic binary types are all offered, so the picker still lists the
     * file when a provider labels it differently.
     */
    fun importSafetyRecovery() { openSafetyRecovery.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) }
    val backupMessage = mutableStateOf(""); val databaseRevision = mutableIntStateOf(0)
    private val saveArchive = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) try {
            val json = db.exportBackup()
            contentResolver.openOutputStream(uri, "wt")?.writer(Charsets.UTF_8)?.buffered()?.use { it.write(json) }
                ?: error("Не може да се отвори файлът за запис")
            backupMessage.value = "✅ Архивът е записан успешно."
        } catch (e: Exception) { backupMessage.value = "Грешка при архивиране: ${e.localizedMessage}" }
    }
    /**
     * restoreBackup replaces every table, so the dialog asks for confirmation before
     * restoreArchive runs.
     */
    private val openArchive = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) { AlertDialog.Builder(this)
            .setTitle("Възстановяване на SI Training")
            .setMessage("Това ще ЗАМЕНИ всички текущи тренировки, маршрути, състезатели и резултати с данните от избрания архив. Направи собствен архив преди да продължиш.")
            .setNegativeButton("Отказ", null).setPositiveButton("Възстанови") { _, _ -> restoreArchive(uri) }.show() }
    }
    /**
     * After the database is replaced, the last card, the pending registration read, the automatic
     * training id and its log are cleared, because they may point at rows that no longer exist. If
     * reading or restoring throws, those resets are skipped and only the message changes.
     */
    private fun restoreArchive(uri: Uri) {
        try {
            val json = contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                ?: error("Не може да се отвори избраният файл")
            db.restoreBackup(json)
            lastCard.value = null; registrationRead.value = null; registrationFieldFocused.value = false; databaseRevision.intValue++
            automaticTrainingId.longValue = 0; automaticLog.clear()
            backupMessage.value = "✅ Данните са възстановени от архива."
        } catch (e: Exception) { backupMessage.value = "Възстановяването е отказано: ${e.localizedMessage}" }
    }
    fun exportArchive() { val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT).format(Date()); saveArchive.launch("si-training-$stamp.json") }
    fun importArchive() { openArchive.launch(arrayOf("application/json", "text/plain", "application/octet-stream")) }
    /**
     * Holds the three sections of a combined archive, each already checked by readPhoneArchive.
     */
    private data class PhoneArchive(val offline: JSONObject, val cloudData: JSONObject, val raw: JSONObject)
    private val saveFullPhoneArchive = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) try {
            // The top-level format tag and version 1 written here are exactly what
            // readPhoneArchive requires when the file is read back.
            val archive = JSONObject().put("format", "eu.belritec.sitraining.phone_backup").put("version", 1)
                .put("created_ms", System.currentTimeMillis())
                .put("offline_trainings", JSONObject(db.exportBackup()))
                .put("events_and_pending_sync", cloud.exportOfflineData())
                .put("raw_readouts_and_prints", JSONObject(safety.exportJson()))
            contentResolver.openOutputStream(uri, "wt")?.writer(Charsets.UTF_8)?.buffered()?.use {
                // toString(2) indents the whole tree by two spaces per level, nested sections
                // included.
                it.write(archive.toString(2))
            } ?: error("Не може да се отвори файл за запис")
            safetyMessage.value = "✅ Пълният архив на телефона е създаден. Пази го на външно устройство."
        } catch (e: Exception) {
            safetyMessage.value = "Пълният архив НЕ е създаден: ${e.localizedMessage}"
        }
    }
    /**
     * Opening a file only builds a preview dialog. No store is written until the user confirms
     * there.
     */
    private val openFullPhoneArchive = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) previewFullPhoneArchive(uri)
    }
    fun exportFullPhoneArchive() {
        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.ROOT)
            .format(Date())
        saveFullPhoneArchive.launch("si-training-FULL-$stamp.json")
    }
    fun importFullPhoneArchive() {
        openFullPhoneArchive.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
    }

    /**
     * Everything is checked before any write: a length cap, the outer tag and version, each
     * section's tag and version, and the presence of each required array. The get* calls throw
     * JSONException on a missing key, so a truncated archive aborts here.
     */
    private fun readPhoneArchive(uri: Uri): PhoneArchive {
        val text = contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            ?: error("Не може да се прочете архивът")
        // The cap counts characters after the whole file has been read, not bytes. A text of
        // 60,000,001 characters is rejected.
        require(text.length <= 60_000_000) { "Архивът е над 60 MB." }
        val root = JSONObject(text)
        require(root.optString("format") == "eu.belritec.sitraining.phone_backup" &&
            root.optInt("version") == 1) { "Не е разпознат пълен архив на SI Training." }
        val offline = root.getJSONObject("offline_trainings")
        val cloudJson = root.getJSONObject("events_and_pending_sync")
        val raw = root.getJSONObject("raw_readouts_and_prints")
        // The training section accepts versions 1, 2 and 3, while the sync section must be exactly
        // version 2. For the safety journal only the format tag is checked.
        require(offline.optString("format") == "eu.belritec.sitraining.backup" && offline.optInt("version") in 1..3) {
            "Повреден архив на тренировки."
        }
        require(cloudJson.optString("format") == "eu.belritec.sitraining.phone_cloud" &&
            cloudJson.optInt("version") == 2) { "Повреден архив на синхронизация." }
        require(raw.optString("format") == "eu.belritec.sitraining.safety") { "Повреден защитен журнал." }
        val trainingData = offline.getJSONObject("data")
        // runner_courses is not required in version 1 backups.
        listOf("trainings", "courses", "runners", "results", "runner_courses").forEach {
            if (!(offline.optInt("version") == 1 && it == "runner_courses")) trainingData.getJSONArray(it)
        }
        val cloudData = cloudJson.getJSONObject("data")
        // Every one of these sync arrays must be present, whatever the section's contents.
        listOf("cache", "local_ids", "id_map", "edit_outbox", "outbox", "sent_reads", "unassigned_reads", "course_maps").forEach { cloudData.getJSONArray(it) }
        return PhoneArchive(offline, cloudJson, raw)
    }

    /**
     * Decides per store what a restore may do. Trainings are restored only when the phone has
     * none, and skipped when identical; any other difference refuses the import. The sync cache is
     * kept when identical or when the phone already holds any rows, and replaced only when the
     * phone's cache is empty. The safety journal is always passed to importJson.
     */
    private fun previewFullPhoneArchive(uri: Uri) {
        try {
            val archive = readPhoneArchive(uri)
            val offlineData = archive.offline.getJSONObject("data")
            val cloudData = archive.cloudData.getJSONObject("data")
            val currentOffline = JSONObject(db.exportBackup())
            // Sums rows across all five tables. A phone with 0 trainings but 3 runners gives 3,
            // which blocks a restore from a different archive.
            val currentTrainings = currentOffline.getJSONObject("data").let { data ->
                listOf("trainings", "courses", "runners", "results", "runner_courses").sumOf {
                    data.getJSONArray(it).length()
                }
            }
            // Equality is decided on the serialized data objects, so any textual difference counts
            // as a different data set.
            val samePhoneTrainings = sameArchiveTables(currentOffline, archive.offline)
            require(samePhoneTrainings || currentTrainings == 0) {
                "Тренировките в телефона са различни от архива. Няма безопасно сливане на ID в тази версия; данните са запазени."
            }
            val currentCloud = cloud.exportOfflineData()
            val currentCloudCount = listOf(
                "cache", "local_ids", "id_map", "edit_outbox", "outbox", "sent_reads",
                "unassigned_reads", "course_maps"
            ).sumOf { currentCloud.getJSONObject("data").getJSONArray(it).length() }
            val sameCache = sameArchiveTables(currentCloud, archive.cloudData)
            // Example: an archive cache of 40 rows against a phone cache of 0 is replaced, but
            // against a phone cache of 1 row it is left alone.
            val replaceCache = !sameCache && currentCloudCount == 0
            val cacheMode = when {
                sameCache -> "Кеш от сайта: идентичен, без промяна."
                currentCloudCount > 0 -> "Кеш от сайта: различен — НЯМА да се променя или смесва."
                else -> "Кеш от сайта: празен — може да се възстанови."
            }
            // Only the archive's outbox length is shown. Restoring never sends these results
            // anywhere.
            val pendingCount = cloudData.getJSONArray("outbox").length()
            AlertDialog.Builder(this)
                .setTitle("Проверка на пълния архив")
                .setMessage("Тренировки: ${offlineData.getJSONArray("trainings").length()}, участници: ${offlineData.getJSONArray("runners").length()}, резултати: ${offlineData.getJSONArray("results").length()}.\n" +
                    "Чакащи резултати в архива: $pendingCount.\n$cacheMode\n\n" +
                    "Съществуващите тренировки няма да се изтриват; суровите прочити се добавят без дублиране. Няма автоматична синхронизация или повторен печат.")
                .setNegativeButton("Отказ", null)
                .setPositiveButton("Възстанови безопасно") { _, _ ->
                    try {
                        // Each step commits on its own. If a later step throws, the earlier steps
                        // stay applied, which is why the error message asks for a separate check
                        // of archive and current data.
                        if (!samePhoneTrainings) db.restoreBackup(archive.offline.toString())
                        if (!sameCache && replaceCache) cloud.restoreOfflineData(archive.cloudData)
                        val report = safety.importJson(archive.raw.toString())
                        // Both revisions are bumped because the database and the journal may both
                        // have changed.
                        lastCard.value = null; databaseRevision.intValue++; safetyRevision.intValue++
                        safetyMessage.value = "✅ Проверен архив. Добавени ${report.reads} сурови прочита, ${report.prints} задачи за проверка на печата и ${report.connections} събития." +
                            if (!sameCache && !replaceCache) " Облачният кеш се различава и е оставен непроменен." else ""
                        backupMessage.value = safetyMessage.value
                    } catch (error: Exception) {
                        safetyMessage.value = "⛔ Възстановяването спря: ${error.localizedMessage}. Провери отделно архива и текущите данни."
                    }
                }
                .show()
        } catch (e: Exception) { safetyMessage.value = "⛔ Импортът е отказан, без промени: ${e.localizedMessage}" }
    }

    private fun sameArchiveTables(left: JSONObject, right: JSONObject) =
        left.getJSONObject("data").toString() == right.getJSONObject("data").toString()

    /**
     * Keeps the request flag and the live flag equal while the screen is open, so onResume can
     * restore free print after a pause.
     */
    fun setFreePrintScreenVisible(visible: Boolean) { freePrintScreenRequested = visible; freePrintActive.value = visible }

    private fun handleFreeReadout(card: BtCard) {
        // A receipt is built for every read, whatever the print mode, so manual printing can use
        // freeLastReceipt later.
        freeLastCard.value = card; val receipt = FreePrintReceipt.from(card); freeLastReceipt.value = receipt
        freeReadCount.intValue++
        if (freePrintAutomatically.value && printer.selected != null) {
            freeReadMessage.value = "SI ${card.number} · изпратено за печат"
            printer.print(receipt)
        } else {
            freeReadMessage.value = if (printer.selected == null) "SI ${card.number} · избери принтер за печат" else "SI ${card.number} · готово за ръчен печат"
        }
    }

    fun setAutomaticTraining(id: Long) { automaticTrainingId.longValue = id }
    private fun addAutomaticLog(message: String) {
        // The newest entry goes to index 0 and the oldest are dropped from the end. The 26th entry
        // pushes out the earliest one, so the log never holds more than 25.
        automaticLog.add(0, message); while (automaticLog.size > 25) automaticLog.removeAt(automaticLog.lastIndex)
    }
    fun setRegistrationFieldFocus(focused: Boolean) {
        // Gaining focus clears any earlier read, so a number scanned for a previous field is not
        // applied to the new one. Losing focus keeps the read.
        if (focused && !registrationFieldFocused.value) registrationRead.value = null
        registrationFieldFocused.value = focused
    }
    fun clearRegistrationRead() { registrationRead.value = null }
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        btHealth.value = bluetoothHealth()
        // Any denied permission stops the scan with a message. Otherwise the scan resumes with the
        // mode saved in pendingOnlyReader.
        if (result.any { !it.value }) btStatus.value = "Разрешенията не са дадени. За теста са необходими Устройства наблизо и Местоположение."
        else startScanWhenReady(pendingOnlyReader)
    }
    private fun permissionGranted(permission: String) = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * From API 28 a single system flag is used. On older releases location counts as on when
     * either the GPS or the network provider is enabled.
     */
    private fun locationEnabled(): Boolean { val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager; return if (Build.VERSION.SDK_INT >= 28) manager.isLocationEnabled else manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }
    private fun bluetoothHealth(): String {
        val manager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        // Reading the adapter state can throw SecurityException when the needed Bluetooth
        // permission is missing, and that case is reported as off.
        val enabled = try { manager.adapter?.isEnabled == true } catch (_: SecurityException) { false }
        val feature = packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from API 31, so older releases show them
        // as granted.
        val scan = if (Build.VERSION.SDK_INT >= 31) permissionGranted(Manifest.permission.BLUETOOTH_SCAN) else true
        val connect = if (Build.VERSION.SDK_INT >= 31) permissionGranted(Manifest.permission.BLUETOOTH_CONNECT) else true
        val location = permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = locationEnabled()
        return "Android API ${Build.VERSION.SDK_INT} · BLE хардуер: ${if (feature) "ДА" else "НЕ"}\nBluetooth: ${if (enabled) "ВКЛ" else "ИЗКЛ"} · Местоположение: ${if (gps) "ВКЛ" else "ИЗКЛ"}\nРазрешение BLUETOOTH_SCAN: ${if (scan) "ДА" else "НЕ"}\nРазрешение BLUETOOTH_CONNECT: ${if (connect) "ДА" else "НЕ"}\nРазрешение Местоположение: ${if (location) "ДА" else "НЕ"}"
    }
    fun scanBt(onlyReader: Boolean) {
        pendingOnlyReader = onlyReader
        btHealth.value = bluetoothHealth()
        // From API 31 three permissions are needed. Earlier releases need only fine location.
        val needed = if (Build.VERSION.SDK_INT >= 31) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (needed.all(::permissionGranted)) startScanWhenReady(onlyReader) else permissions.launch(needed)
    }

    private fun startScanWhenReady(onlyReader: Boolean) {
        btHealth.value = bluetoothHealth()
        // The scan is not started while location services are off. The user gets a message instead
        // and must call scanBt again.
        if (!locationEnabled()) { btStatus.value = "Включи Местоположение от бързите настройки на Android и опитай отново."; return }
        btDevices.clear(); bt.scan(onlyReader)
    }

    /**
     * Both readers call this to decide whether only a card number is needed. Free print always
     * wants full cards. The legacy screen wants numbers only while a registration field has focus.
     * The cloud mode follows cloud.registeringCard.
     */
    fun captureSiNumberOnly(): Boolean = when {
        freePrintActive.value -> false
        showLegacy.value -> registrationFieldFocused.value
        else -> cloud.registeringCard
    }

    private fun handleCardNumber(number: Long) {
        if (freePrintActive.value) return
        // In cloud mode every number goes to the controller. In legacy mode a number is kept only
        // when a registration field has focus, and dropped otherwise.
        if (!showLegacy.value) cloud.onCardNumber(number)
        else if (registrationFieldFocused.value) registrationRead.value = RegistrationCardRead(++registrationSequence, number)
    }

    private fun handleNewCard(card: BtCard, source: String) {
        // The mode string is stored with the raw read, so the journal records which screen
        // received the card.
        val mode = when {
            freePrintActive.value -> "free_print"
            showLegacy.value -> "local_training"
            else -> "phone_training"
        }
        try {
            // Every full card is journaled before any routing. If the journal write fails,
            // processing stops here, so no result or print exists without a raw record.
            safety.remember(card, source, mode)
            // Only earlier journal failures, marked with ⛔, are cleared after a successful write.
            // Other messages stay.
            safetyRevision.intValue++; if (safetyMessage.value.startsWith("⛔")) safetyMessage.value = ""
        } catch (error: Exception) { safetyMessage.value = "⛔ SI ${card.number}: неуспешен защитен запис: ${error.localizedMessage}. Не вади картата от наличните данни!"; btStatus.value = safetyMessage.value; return }
        if (freePrintActive.value) { handleFreeReadout(card); return }
        if (!showLegacy.value) { cloud.onCard(card, source); return }
        if (registrationFieldFocused.value) { registrationRead.value = RegistrationCardRead(++registrationSequence, card.number); return }
        lastCard.value = card; readoutSource.value = source
        val trainingId = automaticTrainingId.longValue
        // Without a chosen training the card is only shown on screen, not saved.
        if (trainingId <= 0) return
        try {
            // Runners are matched by their trimmed SI text against the card number, so " 123 "
            // matches card 123.
            val runners = db.runners().filter { it.si.trim() == card.number.toString() }
            val runnerCourses = db.runnerCourses(trainingId)
            val courseCodes = db.courses(trainingId).associate { it.id to it.codes }
            val durationSeconds = ReadoutLogic.durationSeconds(card)
            val decision = AutomaticReadoutLogic.decide(
                card.number,
                durationSeconds,
                ReadoutLogic.splits(card).isNotEmpty(),
                runners.map { it.id },
                runnerCourses,
                courseCodes,
                card.controls.map { it.code },
            )
            val training = db.trainings().find { it.id == trainingId }
            val title = training?.title ?: "#$trainingId"
            val label = "[$title] SI ${card.number} · $source"
            if (!decision.canSave) {
                addAutomaticLog("⚠️ $label · ${decision.reason}")
                return
            }
            // A card already stored for this training is logged and skipped, so reading it a
            // second time adds no duplicate result.
            if (db.hasReadout(trainingId, card)) {
                addAutomaticLog("↩️ $label · вече записана карта, без дубликат")
                return
            }
            // The source label decides the stored reader tag. Only the USB reader's label gives
            // bsm8_usb, and every other source is stored as reader_bt.
            val resultId = db.addBleResult(trainingId, decision.runnerId, decision.courseId, card, decision.status, if (source == "BSM8-USB mini") "bsm8_usb" else "reader_bt")
            // runners.single() throws unless exactly one runner matched, and durationSeconds!!
            // throws on null. Either exception reaches the catch below after the result row was
            // added, and is logged as a write error.
            if (resultId > 0) { databaseRevision.intValue++; addAutomaticLog("✅ [$title] ${runners.single().name} · SI ${card.number} · ${decision.status} · ${ResultLogic.time(durationSeconds!!)} · №$resultId") }
            else addAutomaticLog("⚠️ $label · резултатът не е записан (дубликат или невалидни данни)")
        } catch (e: Exception) { addAutomaticLog("⚠️ SI ${card.number} · грешка при запис: ${e.localizedMessage ?: "неизвестна"}") }
    }

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState)
        db = TrainingDb(applicationContext)
        safety = ReadoutSafetyStore(applicationContext)
        // Called once at startup, before the readers or the printer are created.
        safety.flagInterruptedPrints()
        cloud = CloudController(applicationContext)
        usb = UsbReader(applicationContext, object : UsbReader.Listener {
        // runCatching keeps a journal failure from breaking status reporting. The status text is
        // always shown, even when logging fails.
        override fun status(message: String) { usbStatus.value = message; runCatching { safety.logConnection("BSM8 USB", message) } }
        override fun number(number: Long) { handleCardNumber(number) }
        override fun card(card: BtCard) { handleNewCard(card, "BSM8-USB mini") }
    }, ::captureSiNumberOnly)
        bt = ReaderBt(applicationContext, object : ReaderBt.Listener {
        override fun status(message: String) { btStatus.value = message; runCatching { safety.logConnection("Reader BT", message) } }
        override fun discovered(name: String, address: String) { if (btDevices.none { it.second == address }) btDevices.add(name to address) }
        override fun diagnostics(message: String) { btDiagnostics.value = message }
        override fun number(number: Long) { handleCardNumber(number) }
        override fun card(card: BtCard) { handleNewCard(card, "Reader BT") }
    }, ::captureSiNumberOnly)
        btHealth.value = bluetoothHealth()
        printer = SportidentPrinter(applicationContext); printer.statusCallback = { message -> printerStatus.value = message; runCatching { safety.logConnection("Printer 2", message) } }
        // Prints only when the printer is automatic and selected. If the cloud snapshot's event
        // name equals the receipt's event, printForEvent gets that event; otherwise a plain print
        // is used.
        cloud.onSavedReceipt = { receipt -> if (printer.automatic && printer.selected != null) cloud.snapshot?.event?.takeIf { it.name == receipt.event }?.let { printer.printForEvent(receipt, it) } ?: printer.print(receipt) }
        cloud.onUnassignedReceipt = { receipt -> if (printer.automatic && printer.selected != null) printer.print(receipt) }
        setContent { MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF08685C), onPrimary = Color.White, secondary = Color(0xFFCE7B19), background = Color(0xFFF6F9F8), surface = Color.White)) { MainActivityContent(this).Content() } } }
    /**
     * The isInitialized check covers a resume in which onCreate never got as far as creating the
     * cloud controller.
     */
    override fun onResume() { super.onResume(); if (::cloud.isInitialized) cloud.resumeReadout(); if (freePrintScreenRequested) freePrintActive.value = true }
    /**
     * Automatic saving and cloud auto readout are turned off on every pause, and only free print
     * is restored in onResume. The user must choose the automatic training again after returning.
     */
    override fun onPause() { automaticTrainingId.longValue = 0; if (::cloud.isInitialized) cloud.changeAutoReadout(false); freePrintActive.value = false; super.onPause() }
    override fun onDestroy() { bt.disconnect(); usb.disconnect(); if (::printer.isInitialized) printer.close(); db.close(); if (::safety.isInitialized) safety.close(); if (::cloud.isInitialized) cloud.close(); super.onDestroy() } }
