package eu.belritec.sitraining

/**
 * Same target as ExportSafetyArchiveAction: the safety archive export.
 */
internal class CloudExportSafetyArchiveAction(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.exportSafetyArchive()
    }
}
