package eu.belritec.sitraining

/**
 * Same forwarding as MainActivityOnCreate8_1_1_2_1: the flag goes unchanged to scanBt.
 */
internal class MainActivityOnCreate8_1_2_1(private val receiver: MainActivity) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.scanBt(enabled)
    }
}
