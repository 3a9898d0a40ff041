/*
 * Holds one training's row id, title, date text and finished flag, which defaults to false.
 */
package eu.belritec.sitraining

data class Training(val id: Long, val title: String, val date: String, val finished: Boolean = false)
