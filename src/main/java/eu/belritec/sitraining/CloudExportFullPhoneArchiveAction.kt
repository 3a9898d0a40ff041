package eu.belritec.sitraining

/**
 * Same target as ExportFullPhoneArchiveAction: the full phone archive export.
 */
internal class CloudExportFullPhoneArchiveAction(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.exportFullPhoneArchive()
    }
}
