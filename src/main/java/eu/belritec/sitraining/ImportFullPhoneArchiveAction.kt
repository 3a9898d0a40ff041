/*
 * Wraps the activity's importFullPhoneArchive call as a no-argument function value for callers.
 */
package eu.belritec.sitraining

internal class ImportFullPhoneArchiveAction(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.importFullPhoneArchive()
    }
}
