/*
 * Carries one frame as command code, station value and payload bytes.
 */
package eu.belritec.sitraining

data class SiUsbFrame(val command: Int, val station: Int, val data: ByteArray)
