package eu.belritec.sitraining

/**
 * Holds the activity and runs its safety recovery import when invoked.
 */
internal class MainActivityOnCreate8_1_1_12_1(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.importSafetyRecovery()
    }
}
