/*
 * Wraps the activity's exportArchive call as a no-argument function value for callers.
 */
package eu.belritec.sitraining

internal class ExportArchiveAction(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.exportArchive()
    }
}
