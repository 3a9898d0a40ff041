package eu.belritec.sitraining

/**
 * Passes the focus flag through to setRegistrationFieldFocus for both gained and lost focus.
 */
internal class MainActivityOnCreate8_1_1_5_1(private val receiver: MainActivity) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        receiver.setRegistrationFieldFocus(focused)
    }
}
