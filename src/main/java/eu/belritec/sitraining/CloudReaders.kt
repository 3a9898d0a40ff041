/*
 * Renders the reader and printer settings column in Compose. Reader state arrives from the caller
 * as strings and device lists, while printer state is read straight from the SportidentPrinter
 * object during composition. Clicks go to bt, the USB callbacks, scanBt or printer methods.
 * Remembered local state holds only UI choices: the retry dialog flag, the last paired list, the
 * diagnostics toggle and the automatic-print switch.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Bluetooth reader, USB reader and SPORTident printer controls, plus connection diagnostics
// and the automatic result-printing switch.
@Composable
internal fun CloudReaders(
    bt: ReaderBt,
    usb: UsbReader,
    btState: String,
    usbState: String,
    btDevices: List<Pair<String, String>>,
    scanBt: (Boolean) -> Unit,
    connectUsb: () -> Unit,
    onDisconnectUsb: () -> Unit,
    printer: SportidentPrinter,
    printerState: String,
    safetyStore: ReadoutSafetyStore
) {
    Text("Reader BT", style = MaterialTheme.typography.titleMedium)
    // This button does not call bt.connect. It only reports false to scanBt. The
    // per-device buttons below connect directly by address.
    Button(onClick = { scanBt(false) }) { Text("Свържи BT") }
    // Each pair is destructured as name then address; only the address is passed to bt.connect.
    btDevices.forEach { (name, address) ->
        OutlinedButton(onClick = { bt.connect(address) }, modifier = Modifier.fillMaxWidth()) { Text("Свържи $name") }
    }
    Text(btState, style = MaterialTheme.typography.bodySmall)
    TextButton(onClick = { bt.disconnect() }) { Text("Скачай") }

    HorizontalDivider()
    Text("BSM8-USB", style = MaterialTheme.typography.titleMedium)
    Button(onClick = connectUsb) { Text("Свържи USB") }
    Text(usbState, style = MaterialTheme.typography.bodySmall)
    TextButton(onClick = onDisconnectUsb) { Text("Изключи") }

    HorizontalDivider()
    Text("SPORTident принтер", style = MaterialTheme.typography.titleMedium)
    Text(printerState, style = MaterialTheme.typography.bodySmall)
    // The retry button shows only while this count is above zero, so a count of 0 hides it and 2
    // shows it.
    val pendingRetries = printer.unconfirmedPrints
    Text("Бележки за проверка/повторение: $pendingRetries", style = MaterialTheme.typography.bodySmall)
    var confirmRetry by remember { mutableStateOf(false) }
    if (pendingRetries > 0) {
        OutlinedButton(onClick = { confirmRetry = true }) { Text("Повтори") }
    }
    // Confirming clears the flag before calling retryUnconfirmedPrint. Dismissing the dialog or
    // cancelling only clears the flag, so no reprint happens.
    if (confirmRetry) {
        AlertDialog(
            onDismissRequest = { confirmRetry = false },
            confirmButton = { TextButton(onClick = { confirmRetry = false; printer.retryUnconfirmedPrint() }) { Text("Ок") } },
            dismissButton = { TextButton(onClick = { confirmRetry = false }) { Text("Отмена") } },
            title = { Text("Повторен печат") },
            text = { Text("Да се отпечата ли отново непотвърдената бележка?") }
        )
    }
    // The list starts empty, so no printer buttons appear until Scan is pressed. It is a snapshot
    // from printer.paired() and changes only on another press.
    var paired by remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    OutlinedButton(onClick = { paired = printer.paired() }) { Text("Сканирай") }
    paired.forEach { (name, address) ->
        OutlinedButton(onClick = { printer.connect(address) }, modifier = Modifier.fillMaxWidth()) {
            // The checkmark marks the entry whose address equals printer.selected.
            Text(if (printer.selected == address) "✓ $name" else name)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // These three actions are enabled only while printer.connected is true.
        Button(onClick = { printer.test() }, enabled = printer.connected) { Text("Тест") }
        Button(onClick = { printer.testReceipt() }, enabled = printer.connected) { Text("Тест билет") }
        TextButton(onClick = { printer.disconnect() }, enabled = printer.connected) { Text("Развържи") }
    }

    HorizontalDivider()
    var showConnections by remember { mutableStateOf(false) }
    TextButton(onClick = { showConnections = !showConnections }) {
        Text(if (showConnections) "Скрий Bluetooth диагностиката" else "Покажи последните прекъсвания и връзки")
    }
    if (showConnections) {
        // Date treats each event time as epoch milliseconds. The time is formatted as hours,
        // minutes and seconds with Locale.ROOT, so digits do not depend on the device language.
        safetyStore.latestConnections().forEach { event ->
            Text(
                "${SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(Date(event.time))} · ${event.device}: ${event.message}",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    // The switch state is seeded from printer.automatic only on first composition. From then on,
    // only this switch writes both values, so a change to printer.automatic made elsewhere will
    // not move the switch.
    var auto by remember { mutableStateOf(printer.automatic) }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text("Печат на резултати (при тренировка)")
        // While the printer is disconnected the switch is disabled but keeps its last value.
        Switch(checked = auto, onCheckedChange = { auto = it; printer.automatic = it }, enabled = printer.connected)
    }
}
