/*
 * Wraps the activity's importSafetyRecovery call as a no-argument function value for callers.
 */
package eu.belritec.sitraining

internal class ImportSafetyRecoveryAction(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.importSafetyRecovery()
    }
}
