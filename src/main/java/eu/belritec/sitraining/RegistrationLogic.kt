/*
 * Validates SI numbers typed as text and checks for duplicates by comparing normalized forms.
 */
package eu.belritec.sitraining

object RegistrationLogic {
    fun normalizeSi(raw: String): String? {
        val text = raw.trim()
        // Blank gives "" for no number, while null means invalid; " 007 " becomes "7".
        if (text.isEmpty()) return ""
        if (text.length > 10 || text.any { it !in '0'..'9' }) return null
        return text.toLongOrNull()?.takeIf { it in 1L until 4_294_967_296L }?.toString()
    }

    fun alreadyRegistered(savedNumbers: Iterable<String>, raw: String): Boolean {
        val normalized = normalizeSi(raw) ?: return false
        if (normalized.isEmpty()) return false
        return savedNumbers.any { normalizeSi(it) == normalized }
    }
}
