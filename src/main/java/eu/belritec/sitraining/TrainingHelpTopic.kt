/*
 * Groups the steps of a help topic under an id and a label.
 */
package eu.belritec.sitraining

data class TrainingHelpTopic(
    val id: String,
    val label: String,
    val description: String,
    val steps: List<TrainingHelpStep>
)
