package eu.belritec.sitraining

/**
 * Same target as MainActivityOnCreate8_1_1_10_1: the safety archive export.
 */
internal class MainActivityOnCreate8_1_8_1(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.exportSafetyArchive()
    }
}
