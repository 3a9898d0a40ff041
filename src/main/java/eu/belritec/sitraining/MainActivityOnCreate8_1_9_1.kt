package eu.belritec.sitraining

/**
 * Same target as MainActivityOnCreate8_1_1_11_1: the full phone archive export.
 */
internal class MainActivityOnCreate8_1_9_1(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.exportFullPhoneArchive()
    }
}
