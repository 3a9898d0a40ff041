/*
 * Trims an SI number for display and shows a null value or the text "null" as empty.
 */
package eu.belritec.sitraining

fun displaySiNumber(value: String?): String {
    val number = value?.trim().orEmpty()
    return if (number.equals("null", ignoreCase = true)) "" else number
}
