/*
 * Wraps the activity's exportFullPhoneArchive call as a no-argument function value for callers.
 */
package eu.belritec.sitraining

internal class ExportFullPhoneArchiveAction(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.exportFullPhoneArchive()
    }
}
