/*
 * Accepts a result-print link only if it is a short https URL on one of two listed hosts, with no
 * user info, fragment or port other than the default, and returns its ASCII form or null.
 */
package eu.belritec.sitraining

import java.net.URI
import java.util.Locale

object ResultPrintLink {
    fun normalize(raw: String): String? {
        val value = raw.trim()
        // Whitespace and control characters are refused before parsing, and URI syntax errors are
        // caught by runCatching, which also yields null.
        if (value.isEmpty() || value.length > 512 || value.any { it.isWhitespace() || it.isISOControl() }) return null
        return runCatching {
            val uri = URI(value)
            val host = uri.host?.lowercase(Locale.ROOT)
            if (
                !uri.scheme.equals("https", ignoreCase = true) ||
                host !in setOf("event.sample-results.example", "sample-results.example") ||
                uri.rawUserInfo != null ||
                uri.port !in listOf(-1, 443) ||
                uri.rawFragment != null
            ) return null
            uri.toASCIIString()
        }.getOrNull()
    }
}
