/*
 * Wraps the activity's importArchive call as a no-argument function value for callers.
 */
package eu.belritec.sitraining

internal class ImportArchiveAction(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.importArchive()
    }
}
