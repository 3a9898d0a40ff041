/*
 * Wraps the activity's clearRegistrationRead call as a no-argument function value for callers.
 */
package eu.belritec.sitraining

internal class ClearRegistrationReadAction(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() {
        receiver.clearRegistrationRead()
    }
}
