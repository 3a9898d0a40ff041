/*
 * Holds an SI number together with a sequence value.
 */
package eu.belritec.sitraining

data class RegistrationCardRead(
    val sequence: Long,
    val siNumber: Long,
)
