/*
 * Ends the team panel's effect by stopping the LAN probe, then closing the safety store, training
 * database and cloud store, in that order.
 */
package eu.belritec.sitraining

import androidx.compose.runtime.DisposableEffectResult

internal class TeamPanelCleanup(
    private val probe: TeamLanProbe,
    private val safetyStore: ReadoutSafetyStore,
    private val trainingDb: TrainingDb,
    private val cloudStore: CloudStore,
) : DisposableEffectResult {
    override fun dispose() {
        probe.stop()
        safetyStore.close()
        trainingDb.close()
        cloudStore.close()
    }
}
