package eu.belritec.sitraining

/**
 * Passes the given flag straight to the activity's scanBt, as a one-argument function value.
 */
internal class ScanBtAction(private val receiver: MainActivity) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.scanBt(enabled)
    }
}
