package eu.belritec.sitraining

/**
 * Holds the activity and starts its safety archive export each time it is invoked.
 */
internal class MainActivityOnCreate8_1_1_10_1(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.exportSafetyArchive()
    }
}
