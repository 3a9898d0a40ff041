package eu.belritec.sitraining

/**
 * Holds the activity and starts its full phone archive export when invoked.
 */
internal class MainActivityOnCreate8_1_1_11_1(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.exportFullPhoneArchive()
    }
}
