package eu.belritec.sitraining

/**
 * Passes the visibility flag straight to the activity's setFreePrintScreenVisible, as a
 * one-argument function value.
 */
internal class SetFreePrintScreenVisibleAction(private val receiver: MainActivity) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        receiver.setFreePrintScreenVisible(visible)
    }
}
