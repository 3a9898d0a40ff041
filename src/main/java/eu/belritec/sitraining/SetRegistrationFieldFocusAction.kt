package eu.belritec.sitraining

/**
 * Passes the focus flag straight to the activity's setRegistrationFieldFocus, as a one-argument
 * function value.
 */
internal class SetRegistrationFieldFocusAction(private val receiver: MainActivity) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        receiver.setRegistrationFieldFocus(focused)
    }
}
