package eu.belritec.sitraining

/**
 * Same target as ImportFullPhoneArchiveAction: the full phone archive import.
 */
internal class CloudImportFullPhoneArchiveAction(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.importFullPhoneArchive()
    }
}
