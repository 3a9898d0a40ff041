package eu.belritec.sitraining

/**
 * Holds the activity and runs its full phone archive import when invoked.
 */
internal class MainActivityOnCreate8_1_1_13_1(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.importFullPhoneArchive()
    }
}
