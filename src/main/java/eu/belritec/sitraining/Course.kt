/*
 * Course linked to its training by trainingId, with its codes kept as one string.
 */
package eu.belritec.sitraining

data class Course(val id: Long, val trainingId: Long, val title: String, val codes: String)
