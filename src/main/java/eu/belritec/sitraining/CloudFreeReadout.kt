/*
 * Renders the free-read screen's controls: the auto-print switch, printer state, the last card's
 * receipt and the safety-journal buttons. It adds no Column of its own, so its rows go straight
 * into the caller's layout and the caller decides how they stack. All state arrives as parameters.
 * Clicks are passed to the caller's callbacks or to the printer. Printer connection decides the
 * status line, whether the connect button appears and whether the receipt can be printed.
 */
package eu.belritec.sitraining

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Cloud-free readout: the print toggle, printer status, the last card's receipt
// and the action buttons for the safety journal.
@Composable
internal fun CloudFreeReadout(
    printer: SportidentPrinter,
    printerStatus: String,
    card: BtCard?,
    receipt: PrintReceipt?,
    cardsRead: Int,
    freeReadMessage: String,
    autoPrint: Boolean,
    setAutoPrint: (Boolean) -> Unit,
    onConnect: () -> Unit,
    store: ReadoutSafetyStore,
    journalNumber: Int,
    safetyMessage: String,
    exportSafetyArchive: () -> Unit,
    exportFullPhoneArchive: () -> Unit,
    importSafetyRecovery: () -> Unit,
    importFullPhoneArchive: () -> Unit,
) {
    // SpaceBetween puts the label at the start of the row and the switch at the end.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text("Автоматичен печат", style = MaterialTheme.typography.titleMedium)
        // The switch shows the caller's flag. It only moves once the caller updates autoPrint from
        // setAutoPrint.
        Switch(checked = autoPrint, onCheckedChange = setAutoPrint)
    }
    Text(
        if (printer.connected) "Принтер: свързан" else "Принтер: не е свързан",
        style = MaterialTheme.typography.bodySmall
    )
    // The connect button shows only while the printer is disconnected. Once it connects, the
    // button disappears and the receipt's print button becomes enabled.
    if (!printer.connected) {
        OutlinedButton(onClick = onConnect) { Text("Свържи принтер") }
    }
    Text(freeReadMessage, style = MaterialTheme.typography.titleMedium)
    Text("Прочетени карти: $cardsRead", style = MaterialTheme.typography.bodySmall)
    // Both values must be present. If either is null, the whole panel is skipped, so a card is
    // never shown without its time or the other way round.
    if (card != null && receipt != null) {
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("SI ${card.number}", style = MaterialTheme.typography.titleLarge)
                // The time comes from receipt.elapsedMs, not from the card.
                Text(
                    PrintReceiptText.duration(receipt.elapsedMs),
                    style = MaterialTheme.typography.headlineMedium
                )
                // The control codes are joined with an en dash. For example, codes 31, 32 and 33
                // give "КТ: 31 – 32 – 33", and an empty list leaves just "КТ: ".
                Text(
                    "КТ: " + card.controls.joinToString(" – ") { it.code.toString() },
                    style = MaterialTheme.typography.bodyMedium
                )
                // Prints the receipt shown here. The button is disabled while disconnected, so a
                // click never reaches print in that state.
                OutlinedButton(
                    onClick = { printer.print(receipt) },
                    enabled = printer.connected
                ) { Text("Печат") }
            }
        }
    }
    // A blank printerStatus adds no row, so it leaves no empty gap.
    if (printerStatus.isNotBlank()) {
        Text(printerStatus, style = MaterialTheme.typography.bodySmall)
    }
    Text(
        "Без тренировка, класиране или запис в сайта. Суровите записи се съхраняват в защитния журнал.",
        style = MaterialTheme.typography.bodySmall
    )
    HorizontalDivider()
    // totalReads() is called during composition, so the count refreshes only when this composable
    // recomposes.
    Text("Защитен журнал: ${store.totalReads()} прочита · №$journalNumber")
    // This button and the ones below pass the caller's callbacks through unchanged.
    OutlinedButton(onClick = exportSafetyArchive, modifier = Modifier.fillMaxWidth()) {
        Text("Изпрати журнала")
    }
    OutlinedButton(onClick = exportFullPhoneArchive, modifier = Modifier.fillMaxWidth()) {
        Text("Експорт на журнала")
    }
    OutlinedButton(onClick = importSafetyRecovery, modifier = Modifier.fillMaxWidth()) {
        Text("Изчисти журнал")
    }
    // A blank safetyMessage is likewise skipped.
    if (safetyMessage.isNotBlank()) {
        Text(safetyMessage, style = MaterialTheme.typography.bodySmall)
    }
}
