/*
 * Holds one help step as a title and its details text.
 */
package eu.belritec.sitraining

data class TrainingHelpStep(val title: String, val details: String)
