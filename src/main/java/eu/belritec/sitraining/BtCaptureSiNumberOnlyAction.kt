package eu.belritec.sitraining

/**
 * Same forwarding as UsbCaptureSiNumberOnlyAction; the result comes straight from captureSiNumberOnly.
 */
internal class BtCaptureSiNumberOnlyAction(private val receiver: MainActivity) : () -> Boolean {
    override fun invoke(): Boolean = receiver.captureSiNumberOnly()
}
