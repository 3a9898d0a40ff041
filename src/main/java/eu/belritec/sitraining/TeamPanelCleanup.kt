package eu.belritec.sitraining

import androidx.compose.runtime.DisposableEffectResult

internal class TeamPanelCleanup(
    private val lan: TeamLanProbe,
    private val safety: ReadoutSafetyStore,
    private val trainingDb: TrainingDb,
    private val cloudBridgeStore: CloudStore,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition. It stops the LAN probe first, then closes each
     * store.
     */
    override fun dispose() {
        lan.stop()
        safety.close()
        trainingDb.close()
        cloudBridgeStore.close()
    }
}
