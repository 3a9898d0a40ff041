package eu.belritec.sitraining

/**
 * Returns whatever the activity's captureSiNumberOnly returns, exposed as a no-argument function
 * value.
 */
internal class UsbCaptureSiNumberOnlyAction(private val receiver: MainActivity) : () -> Boolean {
    override fun invoke(): Boolean = receiver.captureSiNumberOnly()
}
