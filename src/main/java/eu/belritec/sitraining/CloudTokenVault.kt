package eu.belritec.sitraining

import android.content.Context

/**
 * The site token and the user id it was issued for, in the app's private preferences.
 */
class CloudTokenVault(context: Context) {
    private val prefs = context.getSharedPreferences("si_training_cloud_token", Context.MODE_PRIVATE)
    fun load(): String? = prefs.getString("token", null)
    fun userId(): Long = prefs.getLong("user_id", 0L)
    fun save(token: String, userId: Long) { prefs.edit().putString("token", token).putLong("user_id", userId).commit() }
    fun clear() { prefs.edit().clear().commit() }
}
