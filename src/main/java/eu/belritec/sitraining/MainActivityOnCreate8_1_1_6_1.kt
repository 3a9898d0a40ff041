package eu.belritec.sitraining

/**
 * Holds the activity and clears its registration read each time it is invoked.
 */
internal class MainActivityOnCreate8_1_1_6_1(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.clearRegistrationRead()
    }
}
