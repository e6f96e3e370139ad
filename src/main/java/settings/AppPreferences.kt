/*
 * Typed getters and setters over one SharedPreferences, each with its own default for an unset
 * key.
 */
package settings

import android.content.SharedPreferences
import com.google.gson.Gson

/** The app's settings, kept in one SharedPreferences file. */
class AppPreferences(@JvmField val prefs: SharedPreferences) {

    /**
     * Unset keys read as false.
     */
    fun getBoolean(key: String) = prefs.getBoolean(key, false)

    /** The subscription chosen for sending, -1 when none was chosen. */
    fun defaultSubId() = prefs.getInt("defaultSubId", -1)

    fun isBlocked(address: String) = prefs.getStringSet("blocked", emptySet())!!.contains(address)

    fun setBlocked(address: String, blocked: Boolean) {
        // The set returned by getStringSet must not be modified, so a copy is edited and written
        // back.
        val set = HashSet(prefs.getStringSet("blocked", emptySet())!!)
        if (blocked) set.add(address) else set.remove(address)
        prefs.edit().putStringSet("blocked", set).apply()
    }

    /**
     * Delivery reports default to on, privacy to off.
     */
    fun isDeliveryReportsEnabled() = prefs.getBoolean("deliveryReport", true)

    fun isPrivacyEnabled() = prefs.getBoolean("privacy", false)

    /** Sound effects on. */
    val isEnabled: Boolean
        get() = prefs.getBoolean("sounds", true)

    val statsSent: Int
        get() = prefs.getInt("statsSent", 0)

    val statsSentV314: Int
        get() = prefs.getInt("statsSent_v314", 0)

    /** The user's own quick replies, kept as a JSON list. */
    val quickReplies: List<String>
        get() = Gson().fromJson(prefs.getString("quickReplies", "[]"), Array<String>::class.java).toList()
}
