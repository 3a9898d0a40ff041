package eu.belritec.sitraining

/**
 * Same target as MainActivityOnCreate8_1_1_13_1: the full phone archive import.
 */
internal class MainActivityOnCreate8_1_11_1(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.importFullPhoneArchive()
    }
}
