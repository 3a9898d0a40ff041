/*
 * Wraps the activity's exportSafetyArchive call as a no-argument function value for callers.
 */
package eu.belritec.sitraining

internal class ExportSafetyArchiveAction(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.exportSafetyArchive()
    }
}
