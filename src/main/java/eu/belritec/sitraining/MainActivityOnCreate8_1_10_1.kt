package eu.belritec.sitraining

/**
 * Same target as MainActivityOnCreate8_1_1_12_1: the safety recovery import on the activity.
 */
internal class MainActivityOnCreate8_1_10_1(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.importSafetyRecovery()
    }
}
