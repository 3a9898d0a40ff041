/*
 * Holds one-line accessors over Compose state holders and a handler that deletes a training once a
 * backup is saved. The handler takes the pending training and drops it from state, then checks
 * that LAN listening is off and the training still exists. It writes the database backup as UTF-8
 * JSON to the chosen URI and reads it back for an exact match. Only then does it delete the
 * training and its results, clear any shared-training references to it and reload the list. Any
 * thrown error becomes a message.
 */
package eu.belritec.sitraining

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Each accessor only reads or writes `value` on the holder it is given, with no other logic.
 */
private fun readFirstText(state: MutableState<String>): String = state.value
private fun readSecondText(state: MutableState<String>): String = state.value
private fun readThirdText(state: MutableState<String>): String = state.value
private fun readFourthText(state: MutableState<String>): String = state.value
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagTwo(state: MutableState<Boolean>): Boolean = state.value
private fun setFlagTwo(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readDiagnostics(state: MutableState<TeamLanProbe.TeamDiagnostics>): TeamLanProbe.TeamDiagnostics = state.value
private fun readPreview(state: MutableState<TeamCloudBridge.Preview?>): TeamCloudBridge.Preview? = state.value
private fun readFifthText(state: MutableState<String>): String = state.value
private fun readTrainings(state: MutableState<List<Training>>): List<Training> = state.value
private fun readPendingTraining(state: MutableState<Training?>): Training? = state.value
private fun readExportTraining(state: MutableState<Training?>): Training? = state.value
internal fun readSixthText(state: MutableState<String>): String = state.value
private fun readJsonState(state: MutableState<JSONObject?>): JSONObject? = state.value
private fun readFlagThree(state: MutableState<Boolean>): Boolean = state.value
private fun setFlagThree(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setExportTraining(state: MutableState<Training?>, value: Training?) { state.value = value }
private fun setMessage(state: MutableState<String>, value: String) { state.value = value }
private fun setSharedId(state: MutableLongState, value: Long) { state.longValue = value }
private fun setPreview(state: MutableState<TeamCloudBridge.Preview?>, value: TeamCloudBridge.Preview?) { state.value = value }
private fun setTrainings(state: MutableState<List<Training>>, value: List<Training>) { state.value = value }

/**
 * Reads `longValue`, the primitive accessor of `MutableLongState`.
 */
internal fun readSharedId(state: MutableLongState): Long = state.longValue

// Deletes the chosen training only after its backup was written to the picked URI and read back unchanged.
private fun deleteTrainingAfterVerifiedBackup(
    probe: TeamLanProbe,
    db: TrainingDb,
    context: Context,
    exportTrainingState: MutableState<Training?>,
    messageState: MutableState<String>,
    sharedTrainingIdState: MutableLongState,
    previewState: MutableState<TeamCloudBridge.Preview?>,
    trainingsState: MutableState<List<Training>>,
    uri: Uri?
) {
    // The pending training is taken and cleared before any check, so a failed or cancelled run
    // never reuses it.
    val pending = readExportTraining(exportTrainingState)
    setExportTraining(exportTrainingState, null)
    if (pending == null) return
    // A null URI is treated as cancellation, and the message states that nothing was deleted.
    if (uri == null) {
        setMessage(messageState, "Изтриването е отменено. Нищо не е изтрито.")
        return
    }

    try {
        // `check` throws `IllegalStateException` with the lambda's message, and the catch below
        // shows that message to the user.
        check(!probe.diagnostics().listening) {
            "Първо изключи Wi-Fi приемането на водещия телефон."
        }
        // Asks the database again, because the selected object may be stale.
        check(db.trainings().any { it.id == pending.id }) {
            "Тренировката вече не съществува."
        }

        val backup = db.exportBackup()
        // `use` returns the lambda's `Unit`, so the elvis error fires only when no stream could be
        // opened.
        context.contentResolver.openOutputStream(uri)?.use { out ->
            out.write(backup.toByteArray(Charsets.UTF_8))
            out.flush()
        } ?: error("Не може да се запише външен JSON архив.")

        val written = context.contentResolver.openInputStream(uri)?.use { input ->
            input.bufferedReader(Charsets.UTF_8).readText()
        } ?: error("Не може да се провери записаният архив.")
        // Compares the whole read-back text with the exported string, so any truncation or change
        // aborts before deletion.
        check(written == backup) { "Архивът не съвпада с оригинала. Изтриването е отказано." }

        check(db.deleteTrainingWithResults(pending.id)) { "Базата отказа изтриването." }

        // If the deleted training was the shared one, the id is reset to 0L in both state and
        // probe, and the preview is cleared.
        if (readSharedId(sharedTrainingIdState) == pending.id) {
            setSharedId(sharedTrainingIdState, 0L)
            probe.sharedTrainingId = 0L
            setPreview(previewState, null)
        }
        setTrainings(trainingsState, db.trainings())
        setMessage(messageState, "✅ Старата локална тренировка „${pending.title}“ е изтрита. Външният JSON архив е запазен.")
    } catch (e: Exception) {
        setMessage(messageState, "⛔ Тренировката не беше изтрита: ${e.localizedMessage}")
    }
}
