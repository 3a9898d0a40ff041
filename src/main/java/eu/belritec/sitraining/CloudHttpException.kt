/*
 * Exception that carries a numeric code alongside its message text.
 */
package eu.belritec.sitraining

class CloudHttpException(val code: Int, message: String) : Exception(message)
