/*
 * Stores team session membership in private shared preferences: a per-install device id, the
 * session id and the organizer's device id. The organizer phone creates a session with itself as
 * organizer and exports an invitation as JSON. Other phones join by validating that JSON and
 * saving its ids. isOrganizer is true only when a session exists and its stored organizer equals
 * this phone's device id.
 */
package eu.belritec.sitraining

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.util.UUID

internal class TeamSessionSetup(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("team_session_v1", Context.MODE_PRIVATE)

    val sessionId: String? get() = prefs.getString("session_id", null)
    val organizerId: String? get() = prefs.getString("organizer_id", null)

    /**
     * The first read generates a random id and saves it; later reads return the saved one.
     */
    val deviceId: String get() = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("device_id", it).apply()
    }

    val isOrganizer: Boolean get() = sessionId != null && organizerId == deviceId

    fun createSession(): String {
        val id = UUID.randomUUID().toString()
        // This overwrites any session already stored, without checking.
        prefs.edit().putString("session_id", id).putString("organizer_id", deviceId).commit()
        return id
    }

    fun invitation(): String {
        val session = sessionId ?: error("Първо създай екипна сесия")
        require(isOrganizer) { "Само водещият телефон може да изнася покана" }
        return JSONObject()
            .put("format", "eu.belritec.sitraining.team_invite").put("version", 1)
            .put("session_id", session).put("organizer_id", deviceId).toString(2)
    }

    fun joinInvitation(text: String): String {
        // The length limit applies to the raw text before any JSON parsing.
        require(text.length <= 8192) { "Файлът е твърде голям за покана" }
        val root = JSONObject(text)
        require(root.optString("format") == "eu.belritec.sitraining.team_invite" && root.optInt("version") == 1) {
            "Невалиден формат на поканата"
        }
        // Parsing through UUID rejects non-UUID values with an exception and stores the canonical
        // lowercase form.
        val session = UUID.fromString(root.getString("session_id")).toString()
        val organizer = UUID.fromString(root.getString("organizer_id")).toString()
        require(organizer != deviceId) { "Този телефон вече е водещ за поканата" }
        val existing = sessionId
        // Rejoining the same session from the same organizer is accepted and rewrites the same
        // values. Any other existing session is refused and left unchanged.
        require(existing == null || (existing == session && organizerId == organizer)) {
            "Телефонът вече е свързан с друга екипна сесия. Нищо не е променено."
        }
        // commit writes synchronously and returns false on failure, which check turns into an
        // exception.
        check(prefs.edit().putString("session_id", session).putString("organizer_id", organizer).commit()) {
            "Неуспешен локален запис"
        }
        return session
    }
}
