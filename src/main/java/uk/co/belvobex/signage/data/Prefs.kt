/*
 * Stores the player's local state in a private shared-preferences file. Each property reads its
 * key with a fallback default and writes through apply(), so a setter returns before the value
 * reaches disk. For the PIN, only a SHA-256 hex digest of the prefixed PIN is kept. Until setPin
 * runs, no digest exists, so checkPin accepts the built-in default and pinIsDefault is true.
 */
package uk.co.belvobex.signage.data

import android.content.Context

import java.security.MessageDigest

/**
 * Non-secret local state, kept in plain shared preferences.
 */
class Prefs(context: Context) {
    private val p = context.getSharedPreferences("posso_player", Context.MODE_PRIVATE)

    /** Current content mode; defaults to "cloud". */
    var contentMode: String
        get() = p.getString("content_mode", "cloud") ?: "cloud"
        set(v) = p.edit().putString("content_mode", v).apply()

    var lastGoodPlaylistId: String?
        get() = p.getString("last_good", null)
        set(v) = p.edit().putString("last_good", v).apply()

    var screenName: String?
        get() = p.getString("screen_name", null)
        set(v) = p.edit().putString("screen_name", v).apply()

    /**
     * Reads 0 until a sync time has been written.
     */
    var lastSyncAt: Long
        get() = p.getLong("last_sync_at", 0L)
        set(v) = p.edit().putLong("last_sync_at", v).apply()

    var lastSyncResult: String?
        get() = p.getString("last_sync_result", null)
        set(v) = p.edit().putString("last_sync_result", v).apply()

    var lastError: String?
        get() = p.getString("last_error", null)
        set(v) = p.edit().putString("last_error", v).apply()

    var wasRevoked: Boolean
        get() = p.getBoolean("was_revoked", false)
        set(v) = p.edit().putBoolean("was_revoked", v).apply()

    // ── Local PIN ────────────────────────────────────────────────────────

    fun checkPin(pin: String): Boolean {
        val stored = p.getString("pin_hash", null)
        // With no stored digest, only the literal default matches; otherwise the candidate is
        // hashed the same way and the hex strings are compared.
        return if (stored == null) pin == "2468" else hash(pin) == stored
    }

    fun setPin(pin: String) {
        p.edit().putString("pin_hash", hash(pin)).apply()
    }

    val pinIsDefault: Boolean get() = p.getString("pin_hash", null) == null

    var pinFailures: Int
        get() = p.getInt("pin_failures", 0)
        set(v) = p.edit().putInt("pin_failures", v).apply()

    /**
     * Reads 0 until a lock has been written; nothing in this class compares it against a clock.
     */
    var pinLockedUntil: Long
        get() = p.getLong("pin_locked_until", 0L)
        set(v) = p.edit().putLong("pin_locked_until", v).apply()

    private fun hash(pin: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The fixed prefix is joined to the PIN before hashing, and each of the 32 digest bytes
        // becomes two lowercase hex digits, giving 64 characters.
        return md.digest("posso-signage:$pin".toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
