package eu.belritec.sitraining

/**
 * Passes the given Long straight to the activity's setAutomaticTraining, as a one-argument
 * function value.
 */
internal class SetAutomaticTrainingAction(private val receiver: MainActivity) : (Long) -> Unit {
    override fun invoke(value: Long) {
        receiver.setAutomaticTraining(value)
    }
}
