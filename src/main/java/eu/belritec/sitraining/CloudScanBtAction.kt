package eu.belritec.sitraining

/**
 * Same forwarding as ScanBtAction: the flag goes unchanged to scanBt.
 */
internal class CloudScanBtAction(private val receiver: MainActivity) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        receiver.scanBt(enabled)
    }
}
