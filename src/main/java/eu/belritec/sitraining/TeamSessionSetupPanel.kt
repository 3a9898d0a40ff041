/*
 * Builds the team-session panel, where one phone acts as organizer and receives SI reads over
 * local Wi-Fi, and other phones join and forward their reads to it. UI state lives in remembered
 * Compose variables. The long-lived helpers (TeamSessionSetup, ReadoutSafetyStore, TrainingDb,
 * CloudStore, TeamLanProbe) are created once and closed together when the panel leaves
 * composition. Two LaunchedEffect loops do the background work: one polls diagnostics and
 * trainings every 2 s, and the other pushes pending reads every 15 s while auto-transfer is on. A
 * phone joins by QR scan or JSON invitation file. The organizer picks an active legacy training,
 * which is passed to the probe through sharedTrainingId and can be previewed and staged through
 * TeamCloudBridge.
 */
package eu.belritec.sitraining

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.Locale

// Team session screen: session setup, QR/file invitations, Wi-Fi exchange with the host phone,
// readiness checks, the cloud staging preview and the legacy TrainingDb trainings.
@Composable
fun TeamSessionSetupPanel(
    btStatus: String,
    usbStatus: String,
    printerConnected: Boolean,
    printerStatus: String,
) {
    // The same context backs every helper below and every content-resolver read or write in the
    // launchers.
    val context = LocalContext.current
    // The setup object is remembered so deviceId and session data survive recomposition. sessionId
    // starts from setup.sessionId and is later replaced by the values that createSession, joinQr
    // and joinInvitation return.
    val setup = remember { TeamSessionSetup(context) }
    var sessionId by remember { mutableStateOf(setup.sessionId) }
    var status by remember { mutableStateOf("") }
    var hostIp by remember { mutableStateOf("") }
    // This message is also a readiness input: on a joining phone, Wi-Fi counts as ready only when
    // the latest message contains a check mark.
    var reachabilityStatus by remember { mutableStateOf("Няма проверена Wi-Fi връзка.") }
    var showHostQr by remember { mutableStateOf(false) }
    // autoTransfer is a key of the second LaunchedEffect, so toggling it starts or cancels the
    // send loop.
    var autoTransfer by remember { mutableStateOf(false) }
    var diagnostics by remember { mutableStateOf<TeamLanProbe.TeamDiagnostics?>(null) }
    val safetyStore = remember { ReadoutSafetyStore(context) }
    val trainingDb = remember { TrainingDb(context) }
    val cloudStore = remember { CloudStore(context) }
    var cloudPreview by remember { mutableStateOf<TeamCloudBridge.Preview?>(null) }
    var cloudStatus by remember { mutableStateOf("") }
    // 0L means no shared training is selected, and any positive value is a TrainingDb id. The long
    // state holder stores the primitive directly.
    var selectedSharedTrainingId by remember { mutableLongStateOf(0L) }
    // The initial snapshot is read during the first composition. It is refreshed by the polling
    // loop and after each legacy deletion.
    var trainings by remember { mutableStateOf(trainingDb.trainings()) }
    // A non-null value opens the typed-word deletion dialog.
    var pendingLegacyDeletion by remember { mutableStateOf<Training?>(null) }
    // Holds the training between the dialog's confirm and the save-picker result, because the
    // launcher callback receives only the Uri.
    var legacyBackupTarget by remember { mutableStateOf<Training?>(null) }
    var legacyDeleteWord by remember { mutableStateOf("") }
    // The fetched training JSON is kept here until the user confirms the import dialog, or until a
    // later fetch replaces it.
    var incomingTraining by remember { mutableStateOf<JSONObject?>(null) }
    var showImportConfirm by remember { mutableStateOf(false) }
    // The probe receives the same setup, safetyStore and trainingDb instances the panel uses, so
    // both sides share those objects.
    val probe = remember { TeamLanProbe(setup, safetyStore, trainingDb, context) }

    // On dispose the probe is stopped before the stores it was given are closed.
    DisposableEffect(probe) {
        onDispose {
            probe.stop()
            safetyStore.close()
            trainingDb.close()
            cloudStore.close()
        }
    }
    // Runs for as long as the panel is composed. Example: if training 5 is selected and becomes
    // finished, the next 2-second tick resets the selection to 0, tells the probe 0 and drops the
    // cloud preview.
    LaunchedEffect(probe) {
        while (true) {
            diagnostics = probe.diagnostics()
            trainings = trainingDb.trainings()
            // Clears the selection when the selected id is missing from the fresh snapshot or its
            // training is finished.
            if (selectedSharedTrainingId != 0L && trainings.none { it.id == selectedSharedTrainingId && !it.finished }) {
                selectedSharedTrainingId = 0L
                probe.sharedTrainingId = 0L
                cloudPreview = null
            }
            delay(2_000)
        }
    }
    // The effect restarts whenever autoTransfer, sessionId or hostIp changes, so a new address
    // triggers an immediate send. The loop body runs only on a joining phone that has a session.
    LaunchedEffect(autoTransfer, sessionId, hostIp) {
        while (autoTransfer && sessionId != null && !setup.isOrganizer) {
            probe.sendPendingReads(hostIp) { reachabilityStatus = it }
            delay(15_000)
        }
    }
    // Writes setup.invitation() to the document the user picks. A null Uri means the picker was
    // cancelled, and nothing happens.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        if (uri != null) {
            try {
                // openOutputStream can return null. error() then throws, and the catch shows the
                // message as status.
                val stream = context.contentResolver.openOutputStream(uri) ?: error("Не може да се запише файлът")
                // use closes the writer, and with it the output stream.
                stream.bufferedWriter().use { it.write(setup.invitation()) }
                status = "✅ Поканата е записана. Прехвърли JSON файла на другия телефон."
            } catch (e: Exception) {
                status = "⛔ ${e.localizedMessage}"
            }
        }
    }
    // Reads the whole file as text and hands it to joinInvitation. If joinInvitation or the read
    // throws, sessionId keeps its old value and the message is shown.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) {
            try {
                val json = context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
                    ?: error("Не може да се прочете файлът")
                sessionId = setup.joinInvitation(json)
                status = "✅ Поканата е приета. Това НЕ включва споделяне на резултати."
            } catch (e: Exception) {
                status = "⛔ Поканата е отказана: ${e.localizedMessage}"
            }
        }
    }
    // Backup comes before deletion. The target is taken and cleared first, and a cancelled picker
    // or a missing target deletes nothing.
    val legacyBackupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        val target = legacyBackupTarget
        legacyBackupTarget = null
        if (uri == null || target == null) {
            status = "Архивът не е записан. Нищо не е изтрито."
        } else {
            try {
                val stream = context.contentResolver.openOutputStream(uri) ?: error("Не може да се запише файлът")
                // The export is written before deleteTrainingWithResults. If the write throws, the catch
                // skips the deletion.
                stream.bufferedWriter().use { it.write(trainingDb.exportBackup()) }
                trainingDb.deleteTrainingWithResults(target.id)
                // If the deleted training was the shared one, the selection is reset with the same
                // three steps the polling loop uses.
                if (selectedSharedTrainingId == target.id) {
                    selectedSharedTrainingId = 0L
                    probe.sharedTrainingId = 0L
                    cloudPreview = null
                }
                trainings = trainingDb.trainings()
                status = "✅ Архивът е записан и тренировката е изтрита от старата база."
            } catch (e: Exception) {
                status = "⛔ ${e.localizedMessage}"
            }
        }
    }
    // result.contents is null when the scan is cancelled, and in that case nothing changes.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result: ScanIntentResult ->
        val contents = result.contents
        if (contents != null) {
            try {
                val qr = JSONObject(contents)
                // require throws with the given message, and the catch shows that message. A QR
                // without the expected format field is rejected before any session change.
                require(qr.optString("format") == "eu.belritec.sitraining.team_qr") { "QR кодът не е валидна екипна покана." }
                // getString throws if host_ip is missing, which also ends in the catch.
                val host = qr.getString("host_ip")
                require(isValidLanIpv4(host)) { "Невалиден IP адрес в QR кода." }
                // hostIp is set only after joinQr returns. A connection check then runs at once
                // against that host.
                sessionId = setup.joinQr(qr)
                hostIp = host
                status = "✅ QR кодът е приет. Сесията е записана на телефона."
                probe.probe(host) { reachabilityStatus = it }
            } catch (e: Exception) {
                status = "⛔ ${e.localizedMessage}"
            }
        }
    }
    HorizontalDivider()
    Text("Екипна тренировка · v1.0 STEP10", style = MaterialTheme.typography.titleMedium)
    Text("Идентификатор на телефона: ${setup.deviceId.take(8)}…", style = MaterialTheme.typography.bodySmall)
    // Without a session the phone can create one as organizer, scan a QR, or import an invitation
    // file.
    if (sessionId == null) {
        Button(onClick = { sessionId = setup.createSession(); status = "Създадена е нова локална екипна сесия." }, modifier = Modifier.fillMaxWidth()) { Text("Създай сесия (организатор)") }
        Button(onClick = { scanLauncher.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setPrompt("Сканирай QR кода на водещия телефон").setBeepEnabled(false).setOrientationLocked(false)) }, modifier = Modifier.fillMaxWidth()) { Text("Сканирай QR") }
        OutlinedButton(onClick = { importLauncher.launch(arrayOf("application/json", "text/plain")) }, modifier = Modifier.fillMaxWidth()) { Text("Зареди покана от файл") }
    } else {
        // This else branch is reached only when sessionId was non-null in this composition.
        Text("Сесия: ${sessionId!!.take(8)}… · ${if (setup.isOrganizer) "Водещ телефон" else "Допълнителен телефон"}")
        // A joining phone can rescan to pick up a new host address.
        if (!setup.isOrganizer) OutlinedButton(onClick = { scanLauncher.launch(ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setPrompt("Сканирай QR кода на водещия телефон").setBeepEnabled(false).setOrientationLocked(false)) }, modifier = Modifier.fillMaxWidth()) { Text("Сканирай QR от водещия") }
        if (setup.isOrganizer) {
            // Starts receiving and reveals the QR in a single tap.
            Button(onClick = { probe.start { reachabilityStatus = it }; showHostQr = true; reachabilityStatus = "Wi-Fi приемането е включено." }, modifier = Modifier.fillMaxWidth()) { Text("Стартирай приемане по Wi-Fi") }
            if (showHostQr) {
                // The local address is queried on every recomposition while the QR is shown.
                // Without a valid LAN IPv4 address, a hint replaces the QR.
                val host = probe.localIpv4()
                if (isValidLanIpv4(host)) {
                    // The payload is rebuilt only when the session or host changes. It carries the
                    // format and host_ip fields that the scan handler checks.
                    val qr = remember(sessionId, host) {
                        JSONObject()
                            .put("format", "eu.belritec.sitraining.team_qr").put("version", 1)
                            .put("session_id", sessionId).put("organizer_id", setup.deviceId)
                            .put("host_ip", host).put("port", TeamLanProbe.PORT).toString()
                    }
                    // encodeTeamQr can return null, in which case a text message is shown.
                    val bitmap = remember(qr) { encodeTeamQr(qr) }
                    if (bitmap != null) {
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                            Image(bitmap = bitmap.asImageBitmap(), contentDescription = "QR код за екипна тренировка", modifier = Modifier.size(260.dp))
                            Text("Покажи кода на другите телефони. IP: $host")
                        }
                    } else Text("Не може да се създаде QR код")
                } else Text("Няма локален IPv4 адрес. Свържи телефона към Wi-Fi и опитай отново.")
            }
            // The suggested file name uses the first 8 characters of the session id.
            OutlinedButton(onClick = { exportLauncher.launch("team_session_${sessionId?.take(8)}.json") }, modifier = Modifier.fillMaxWidth()) { Text("Запази покана като файл") }
        }
    }

    // The cloud section appears only on the organizer and only while a shared training is
    // selected.
    if (setup.isOrganizer && selectedSharedTrainingId > 0L) {
        HorizontalDivider()
        Text("RC6 · Контролирано предаване към облачен режим", style = MaterialTheme.typography.titleSmall)
        Text("Само подготвя проверими SI карти. Не създава резултати и не изпраща данни към сайта.", style = MaterialTheme.typography.bodySmall)
        // The old preview is cleared first, so a failed check leaves none on screen. The check
        // uses only a training that is still active in the latest snapshot.
        OutlinedButton(onClick = {
            cloudPreview = null
            val training = trainings.firstOrNull { it.id == selectedSharedTrainingId && !it.finished }
            cloudStatus = if (training == null) "⛔ Избери локална тренировка."
            else runCatching {
                // runCatching turns any exception from preview into the status message.
                cloudPreview = TeamCloudBridge.preview(training, cloudStore, safetyStore)
                "Предварителната проверка е успешна."
            }.getOrElse { "⛔ ${it.localizedMessage}" }
        }, modifier = Modifier.fillMaxWidth()) { Text("Предварителна проверка") }
        // Shows the preview counts. The staging button below is reachable only while a preview
        // exists.
        cloudPreview?.let { preview ->
            Text("${preview.title} · ${preview.date} · ${preview.candidateReads} прочита от деня")
            Text("Еднозначен SI номер: ${preview.uniqueSiMatches} · непознат: ${preview.unmatchedSi} · дублиран SI: ${preview.ambiguousSi} · от други дати (пропуснати): ${preview.outsideDate}")
            Text("Маршрут + КТ + времена (строго съвпадение): ${preview.routeOk} · нужда от проверка: ${preview.routeReview} · непълен прочит: ${preview.incomplete}")
            Text("Тази оценка не одобрява резултат: сравнява точно подредените КТ на назначения маршрут и валиден START/FINISH. Scorelauf и нееднозначните данни изискват ръчна проверка.", style = MaterialTheme.typography.bodySmall)
            Text("Съпоставянето е само диагностично. Всички допуснати прочити се изпращат за РЪЧНА проверка; няма автоматични резултати.", style = MaterialTheme.typography.bodySmall)
            // The preview is cleared after staging whether it succeeded or failed, so staging
            // again needs a fresh preview.
            Button(onClick = {
                val training = trainings.firstOrNull { it.id == selectedSharedTrainingId && !it.finished }
                cloudStatus = if (training == null) "⛔ Липсва тренировка."
                else runCatching {
                    val report = TeamCloudBridge.stage(training, cloudStore, safetyStore)
                    "✅ За проверка: ${report.staged} (стриктно съвпадение: ${report.readyForReview}, ръчна проверка: ${report.manualReview}). Повторни: ${report.duplicate}. Невалидни: ${report.rejected}. Отвори облачната тренировка → прочити за проверка. Няма автоматично изпращане."
                }.getOrElse { "⛔ ${it.localizedMessage}" }
                cloudPreview = null
            }, modifier = Modifier.fillMaxWidth()) { Text("Подготви за проверка") }
        }
        if (cloudStatus.isNotBlank()) Text(cloudStatus)
    }

    HorizontalDivider()
    Text("Готовност за тренировка · STEP10", style = MaterialTheme.typography.titleSmall)
    Text("Проверката е информационна. Не променя настройки и не стартира отчитане.", style = MaterialTheme.typography.bodySmall)
    // Uses the same condition as the polling loop: the selected id must exist and must not be
    // finished.
    val trainingReady = selectedSharedTrainingId != 0L && trainings.any { it.id == selectedSharedTrainingId && !it.finished }
    // A reader counts as connected when a status says "connected" and not "disconnected".
    val readerConnected = listOf(btStatus, usbStatus).any {
        // Lowercasing with Locale.ROOT keeps the checks independent of device locale. Example: "BT
        // disconnected" contains "connected" but also "disconnected", so it counts as false.
        val text = it.lowercase(Locale.ROOT)
        (text.contains("свързан") || text.contains("connected")) && !text.contains("не е свързан") && !text.contains("disconnected")
    }
    // The organizer is Wi-Fi ready when the probe reports it is listening. A joining phone needs a
    // check-marked status from any probe callback and a non-blank host address.
    val wifiReady = if (setup.isOrganizer) diagnostics?.listening == true
    else reachabilityStatus.contains("✅") && hostIp.isNotBlank()
    ReadinessStateLine("Екипна сесия", sessionId != null, if (sessionId == null) "Създай сесия или сканирай QR код." else "Сесията е записана на телефона.")
    ReadinessStateLine("SI четец (ориентировъчно)", readerConnected, "BT: $btStatus · USB: $usbStatus. Направи реален тестов прочит преди старт.")
    ReadinessStateLine("Принтер", printerConnected, if (printerConnected) "Свързан; препоръчва се тестова бележка." else "Не е свързан. Незадължителен, ако не печаташ бележки. $printerStatus")
    if (setup.isOrganizer) ReadinessStateLine("Избрана обща тренировка", trainingReady, if (trainingReady) "Избраната тренировка съществува локално." else "Избери тренировка по-долу.")
    else ReadinessStateLine("Адрес на водещия", isValidLanIpv4(hostIp), "Сканирай QR кода или въведи локалния IP адрес.")
    ReadinessStateLine("Wi-Fi обмен", wifiReady, if (setup.isOrganizer) "Приемането трябва да е включено." else "Извърши проверка на връзката с водещия.")
    // The count is read during composition rather than held in state, so it only updates when
    // something else triggers recomposition.
    val pendingReads = if (setup.isOrganizer) 0 else probe.pendingReadCount()
    Text("📋 Чакащи SI прочити на този телефон: $pendingReads", style = MaterialTheme.typography.bodyMedium)
    if (pendingReads > 0) Text("Не изтривай данни. Провери изпращането и потвържденията преди приключване.", style = MaterialTheme.typography.bodySmall)
    Text("⚠️ Зелените индикатори НЕ удостоверяват успешен прочит, печат или пренос. Изпълни тест с SI карта и втори телефон.", style = MaterialTheme.typography.bodySmall)

    if (sessionId != null) {
        HorizontalDivider()
        Text("Проверка на локалната Wi-Fi връзка", style = MaterialTheme.typography.titleSmall)
        if (setup.isOrganizer) {
            // The organizer checks its own listener through its local address.
            Text("IP адрес на водещия телефон: ${probe.localIpv4()} · порт ${TeamLanProbe.PORT}")
            OutlinedButton(onClick = { probe.probe(probe.localIpv4()) { reachabilityStatus = it } }, modifier = Modifier.fillMaxWidth()) { Text("Провери приемането") }
        } else {
            // The address is free text and is not validated here. Every edit restarts the
            // auto-transfer effect, and the readiness line applies isValidLanIpv4 to it.
            OutlinedTextField(value = hostIp, onValueChange = { hostIp = it }, modifier = Modifier.fillMaxWidth(), label = { Text("IP адрес на водещия") }, placeholder = { Text("192.168.x.x") }, singleLine = true)
            OutlinedButton(onClick = { probe.probe(hostIp) { reachabilityStatus = it } }, modifier = Modifier.fillMaxWidth()) { Text("Свържи се с водещия") }
        }

        HorizontalDivider()
        Text("STEP7 · Обща тренировка и надеждно предаване", style = MaterialTheme.typography.titleSmall)

        if (setup.isOrganizer) {
            Text("Това са само тренировките от СТАРАТА локална база TrainingDb. Основните тренировки от началния екран са отделни.", style = MaterialTheme.typography.bodySmall)
            Text("За приемане могат да се избират само активни локални тренировки:")
            if (trainings.filter { !it.finished }.isEmpty()) Text("Няма активни тренировки в старата локална база.")
            // Shown only while listening. It pauses the probe and clears the selection so that no
            // training keeps receiving.
            if (diagnostics?.listening == true) OutlinedButton(onClick = {
                probe.pause()
                probe.sharedTrainingId = 0L
                selectedSharedTrainingId = 0L
                reachabilityStatus = "Wi-Fi приемането е спряно."
            }, modifier = Modifier.fillMaxWidth()) { Text("Спри приемането") }
            // Every training is listed, finished ones included. Only active trainings get a select
            // button.
            trainings.forEach { training ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(training.title, style = MaterialTheme.typography.titleSmall)
                        // The result count is queried from TrainingDb for each card on every
                        // recomposition.
                        Text("Резултати: ${trainingDb.trainingResultCount(training.id)}" + if (training.finished) " · приключена" else "")
                        // The button is disabled for the training that is already selected.
                        if (!training.finished) Button(onClick = {
                            selectedSharedTrainingId = training.id
                            probe.sharedTrainingId = training.id
                            cloudPreview = null
                            status = "Избрана е обща тренировка: ${training.title}"
                        }, enabled = selectedSharedTrainingId != training.id) { Text(if (selectedSharedTrainingId == training.id) "Избрана" else "Избери") }
                        // This button only opens the confirmation dialog, and clears the typed
                        // word first. It is disabled while listening.
                        OutlinedButton(onClick = { legacyDeleteWord = ""; pendingLegacyDeletion = training }, enabled = diagnostics?.listening != true) { Text("Изтрий от старата база") }
                    }
                }
            }
            // If the selected id is absent from the snapshot, the title falls back to a
            // placeholder.
            if (selectedSharedTrainingId != 0L)
                Text("✅ Готова за получаване: ${trainings.firstOrNull { it.id == selectedSharedTrainingId && !it.finished }?.title ?: "няма"}")
            else Text("Не е избрана активна локална тренировка за получаване.")
        } else {
            // The callback delivers the fetched training, possibly null, along with a status
            // message. A null training hides the add button.
            OutlinedButton(onClick = {
                probe.fetchTraining(hostIp) { training, message ->
                    incomingTraining = training
                    reachabilityStatus = message
                }
            }, modifier = Modifier.fillMaxWidth()) { Text("Вземи общата тренировка") }
            incomingTraining?.let { training ->
                Text("За добавяне: ${TeamTrainingTransfer.description(training)}")
                Button(onClick = { showImportConfirm = true }, modifier = Modifier.fillMaxWidth()) { Text("Добави") }
            }
        }
        // incomingTraining is cleared after the attempt whether or not it succeeds, so a rejected
        // import needs a new fetch.
        if (showImportConfirm && incomingTraining != null) AlertDialog(
            onDismissRequest = { showImportConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showImportConfirm = false
                    reachabilityStatus = try {
                        // import returns the status text shown to the user. An exception replaces
                        // that text with the rejection message.
                        TeamTrainingTransfer.import(trainingDb, incomingTraining!!)
                    } catch (e: Exception) {
                        "⛔ Импортът е отказан: ${e.localizedMessage}"
                    }
                    incomingTraining = null
                }) { Text("Потвърди") }
            },
            dismissButton = { TextButton(onClick = { showImportConfirm = false }) { Text("Откажи") } },
            title = { Text("Потвърди добавянето") },
            text = { Text("Ще бъде добавена тренировката.") })
        if (!setup.isOrganizer) {
            Text("Чакащи за потвърждение: ${probe.pendingReadCount()} SI прочита", style = MaterialTheme.typography.bodySmall)
            // A manual send makes the same call the auto-transfer loop makes.
            OutlinedButton(onClick = { probe.sendPendingReads(hostIp) { reachabilityStatus = it } }, modifier = Modifier.fillMaxWidth()) { Text("Изпрати чакащите прочити") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Auto-transfer lives only in this remembered state, so it stops when the panel
                // leaves composition.
                Checkbox(checked = autoTransfer, onCheckedChange = { autoTransfer = it })
                Text("Автоматично изпращане на 15 секунди (докато екранът е отворен)")
            }
            Text("След потвърждение се запазва позицията в опашката. При прекъсване прочитите остават на телефона; няма автоматичен печат.", style = MaterialTheme.typography.bodySmall)
        }
        Text(reachabilityStatus, style = MaterialTheme.typography.bodySmall)
        HorizontalDivider()
        Text("Диагностика · STEP9", style = MaterialTheme.typography.titleSmall)
        diagnostics?.let { item ->
            if (setup.isOrganizer) {
                Text(if (item.listening) "🟢 Приемане: включено" else "⚪ Приемане: изключено")
                Text("Получени нови SI прочити: ${item.reads} · Добавени резултати: ${item.results}")
                Text("Отхвърлени заявки: ${item.errors} · Разпознати телефони: ${item.peers.size}")
                // Peers are sorted with the newest request first. Example: a peer seen 4,500 ms
                // ago shows 4 seconds. coerceAtLeast keeps the age from going negative if the
                // clock moves.
                for ((peer, lastSeen) in item.peers.sortedByDescending { it.second }) {
                    Text("📱 $peer… · последна заявка преди ${((System.currentTimeMillis() - lastSeen) / 1000L).coerceAtLeast(0L)} сек", style = MaterialTheme.typography.bodySmall)
                }
            } else {
                Text("Чакащи за предаване: ${probe.pendingReadCount()}")
                Text("Състояние: $reachabilityStatus", style = MaterialTheme.typography.bodySmall)
            }
            Text("Последни мрежови събития (от отварянето на екрана):", style = MaterialTheme.typography.bodySmall)
            // Only the first six events are shown.
            item.events.take(6).forEach { event -> Text(event, style = MaterialTheme.typography.bodySmall) }
        }
        Text("Диагностиката е временна, не съхранява IP адреси в журнал и не променя резултатите.", style = MaterialTheme.typography.bodySmall)
    }

    // Confirming moves the target into legacyBackupTarget and opens the save picker. The actual
    // deletion happens in legacyBackupLauncher after the write succeeds.
    pendingLegacyDeletion?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingLegacyDeletion = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        legacyBackupTarget = target
                        pendingLegacyDeletion = null
                        legacyBackupLauncher.launch("legacy_training_${target.id}.json")
                    },
                    enabled = legacyDeleteWord.trim() == "ИЗТРИЙ" && diagnostics?.listening != true,
                ) { Text("Запази архив и изтрий") }
            },
            dismissButton = { TextButton(onClick = { pendingLegacyDeletion = null }) { Text("Откажи") } },
            title = { Text("Окончателно изтриване на „${target.title}“") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The count is queried live so that the dialog shows how many results will go.
                    Text("От СТАРАТА локална база ще се премахнат тренировката, нейните маршрути и ${trainingDb.trainingResultCount(target.id)} резултата. Основният екран и сайтът не се променят.")
                    Text("Преди изтриването ще избереш къде да запазиш пълен JSON архив. При отказ от записа НИЩО не се изтрива.")
                    OutlinedTextField(value = legacyDeleteWord, onValueChange = { legacyDeleteWord = it }, label = { Text("Напиши ИЗТРИЙ") }, singleLine = true)
                    if (diagnostics?.listening == true) Text("Първо спри Wi-Fi приемането!", color = MaterialTheme.colorScheme.error)
                }
            })
    }
    // Status is shared by the invitation, scan, selection and deletion flows, and shows only the
    // latest message.
    if (status.isNotBlank()) Text(status, style = MaterialTheme.typography.bodySmall)
    Text("STEP10: Получените прочити се пазят в защитния журнал и се обработват за избраната обща тренировка. Непознатите SI номера и нееднозначните маршрути остават за проверка. Автоматичното повторение работи само докато този екран е отворен; фонова услуга не е включена. Не използвай за официално състезание без тест с два телефона. Само доверена Wi-Fi мрежа — трафикът не е криптиран.", style = MaterialTheme.typography.bodySmall)
}
