package eu.belritec.sitraining

/**
 * Same target as ImportSafetyRecoveryAction: the safety recovery import on the activity.
 */
internal class CloudImportSafetyRecoveryAction(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.importSafetyRecovery()
    }
}
