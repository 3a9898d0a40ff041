/*
 * Lays out the phone's account, sync, team-session, safety-journal and legacy-data controls as a
 * flat run of composables inside whatever layout the caller provides. What is shown and enabled is
 * decided by reading CloudController state (needsReauth, linkedToSite, busy and the pending
 * counts). Actions either go to cloud methods or to callbacks supplied by the caller. Manual sync
 * takes two steps: the sync button only raises the local confirmSync flag, and cloud.syncAll()
 * runs only from the dialog's confirm button. The ReadoutSafetyStore is queried directly for its
 * total read count and its latest ten reads.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import java.util.Date

// Lays out the cloud login, sync, team session, safety journal and legacy
// data controls.
@Composable
internal fun CloudDeviceSettings(
    cloud: CloudController,
    openLegacy: () -> Unit,
    store: ReadoutSafetyStore,
    safetyRevision: Int,
    safetyMessage: String,
    exportSafetyArchive: () -> Unit,
    exportFullPhoneArchive: () -> Unit,
    importSafetyRecovery: () -> Unit,
    importFullPhoneArchive: () -> Unit,
    btStatus: String,
    usbStatus: String,
    printerConnected: Boolean,
    printerStatus: String
) {
    // Held with remember rather than rememberSaveable, so an open sync dialog does not survive
    // activity recreation. The dialog's confirm and cancel buttons and outside dismissal all reset
    // it.
    var confirmSync by remember { mutableStateOf(false) }

    // The form appears either when no account is linked or when a linked session needs
    // re-authentication. In the second case the sync, refresh and logout buttons below stay
    // enabled next to it.
    if (cloud.needsReauth || !cloud.linkedToSite) {
        // These fields live only while this branch is composed and are not saveable. Once the form
        // leaves composition, or the activity is recreated, both start empty again.
        var user by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }

        Text("Телефонът работи независимо. За ръчно изпращане към сайта свържи акаунт.")
        OutlinedTextField(
            value = user,
            onValueChange = { user = it },
            label = { Text("Потребител") },
            singleLine = true
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Парола") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        // The password is wiped right after login() is called, whatever the outcome, so a failed
        // attempt needs it typed again while the user name is kept. Because of isNotBlank, input
        // that is only whitespace cannot be submitted.
        Button(
            onClick = {
                cloud.login(user, password)
                password = ""
            },
            enabled = !cloud.busy && user.isNotBlank() && password.isNotBlank()
        ) {
            Text("Свържи телефона с акаунт")
        }
    }

    // Unlike confirmSync and showSafetyJournal, this flag is saveable, so the team panel stays
    // open across recreation.
    var teamExpanded by rememberSaveable { mutableStateOf(false) }
    HorizontalDivider()
    Text("Екипна тренировка", style = MaterialTheme.typography.titleMedium)
    OutlinedButton(
        onClick = { teamExpanded = !teamExpanded },
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(
            if (teamExpanded) "Скрий управлението на телефоните" else "Отвори екипен режим · QR и Wi-Fi"
        )
    }
    if (teamExpanded) {
        // The arguments are passed by position, so their order must follow the panel's parameter
        // order: Bluetooth status, USB status, printer flag, printer status.
        TeamSessionSetupPanel(
            btStatus,
            usbStatus,
            printerConnected,
            printerStatus
        )
    }

    Text("Ръчна синхронизация със сайта", style = MaterialTheme.typography.titleMedium)
    Text(
        "Чакат изпращане: ${cloud.pendingEdits} промени · ${cloud.pendingCount} резултата"
    )
    Text("Интернет и Bluetooth са независими. Автоматична синхронизация НЯМА.")

    // Sync, refresh and logout all share the same gate: the phone must be linked and no cloud
    // operation may be in progress. needsReauth alone does not disable them.
    Button(
        onClick = { confirmSync = true },
        enabled = !cloud.busy && cloud.linkedToSite
    ) {
        Text("Изпратих телефона в интернет · синхронизирай сега")
    }

    OutlinedButton(
        onClick = { cloud.refresh() },
        enabled = !cloud.busy && cloud.linkedToSite
    ) {
        Text("Провери надеждата обратно")
    }

    HorizontalDivider()
    // Showing safetyRevision ties this text to it, so a new number recomposes and calls totalReads()
    // again on the same store.
    Text("Аварийно съхранение · ${store.totalReads()} сурови SI прочита (промяна №$safetyRevision)")
    OutlinedButton(
        onClick = exportSafetyArchive,
        modifier = Modifier.fillMaxWidth()
    ) { Text("Запази авариен backup на телефона") }
    Button(
        onClick = exportFullPhoneArchive,
        modifier = Modifier.fillMaxWidth()
    ) { Text("Върни данните от backup") }
    OutlinedButton(
        onClick = importSafetyRecovery,
        modifier = Modifier.fillMaxWidth()
    ) { Text("Импорт на тренировки") }
    OutlinedButton(
        onClick = importFullPhoneArchive,
        modifier = Modifier.fillMaxWidth()
    ) { Text("Обнови данните от сървъра") }
    Text(
        "Преди възстановяване запази копие на текущите данни. При несъвместим архив приложението отказва рисков импорт.",
        style = MaterialTheme.typography.bodySmall
    )
    if (safetyMessage.isNotBlank()) {
        Text(safetyMessage, style = MaterialTheme.typography.bodySmall)
    }
    var showSafetyJournal by remember { mutableStateOf(false) }
    TextButton(onClick = { showSafetyJournal = !showSafetyJournal }) {
        Text(
            if (showSafetyJournal) "Скрий последните прочити" else "Покажи последните 10 прочита"
        )
    }
    // While the journal is open, latest(10) is queried again on every recomposition. Each read's
    // time is passed to java.util.Date as epoch milliseconds and printed with Date.toString in the
    // device's default time zone.
    if (showSafetyJournal) store.latest(10).forEach { read ->
        Text(
            "SI ${read.si} · ${read.source} · ${Date(read.time)}",
            style = MaterialTheme.typography.bodySmall
        )
    }
    Text(
        "Журналът остава на телефона след рестарт. Експортът позволява да се запазят оригиналните времена и КТ отделно от класирането.",
        style = MaterialTheme.typography.bodySmall
    )

    HorizontalDivider()
    // Saveable like teamExpanded. Keeping the legacy-delete button behind this toggle means it
    // takes two taps to reach openLegacy.
    var legacyExpanded by rememberSaveable { mutableStateOf(false) }
    TextButton(onClick = { legacyExpanded = !legacyExpanded }) {
        Text(
            if (legacyExpanded) "Скрий разширеното управление" else "Разширено · стари локални данни"
        )
    }
    if (legacyExpanded) {
        Text(
            "Този модул използва отделна база TrainingDb. Тренировките и Live тук не са тези от основния екран. Изтривай само след външен архив.",
            style = MaterialTheme.typography.bodySmall
        )
        OutlinedButton(
            onClick = openLegacy,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Изтрий стари локални данни") }
    }
    OutlinedButton(
        onClick = { cloud.logout() },
        enabled = !cloud.busy && cloud.linkedToSite
    ) { Text("Излез от акаунта") }

    // Confirming clears the flag before calling syncAll(), so the dialog is already scheduled to
    // close when the sync starts. Cancelling never reaches the cloud.
    if (confirmSync) {
        AlertDialog(
            onDismissRequest = { confirmSync = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmSync = false
                        cloud.syncAll()
                    }
                ) { Text("Да, изпратих телефона") }
            },
            dismissButton = {
                TextButton(onClick = { confirmSync = false }) { Text("Отказ") }
            },
            title = { Text("Имаш ли интернет?") },
            text = {
                Text(
                    "Потвърди само когато телефонът е изключил Bluetooth и е включил мобилни данни или Wi-Fi. Класирането списва автоматично, резултатите от всеки SI се записват отделно."
                )
            }
        )
    }
}
