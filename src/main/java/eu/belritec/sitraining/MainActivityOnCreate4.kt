package eu.belritec.sitraining

/**
 * Same forwarding as MainActivityOnCreate2; the result comes straight from captureSiNumberOnly.
 */
internal class MainActivityOnCreate4(private val receiver: MainActivity) : () -> Boolean {
    override fun invoke(): Boolean = receiver.captureSiNumberOnly()
}
