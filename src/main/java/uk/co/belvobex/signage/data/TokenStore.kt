package uk.co.belvobex.signage.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import uk.co.belvobex.signage.log.RingLog

/**
 * Encrypted storage for the device token. The token is never kept in a plain
 * file — if EncryptedSharedPreferences cannot initialise, it is held in memory
 * only and [isSecure] reports false.
 */
class TokenStore(context: Context) {
    private val prefs: SharedPreferences?

    /**
     * Fallback used only when EncryptedSharedPreferences is unavailable: holds
     * the token for this process only. It is never written anywhere on disk.
     */
    @Volatile
    private var memoryOnly: String? = null

    init {
        // If the encrypted file can't be opened, drop it, regenerate and
        // retry once.
        prefs = open(context) ?: run {
            // Deleting the file discards any token it held, so after this retry the device starts
            // with no stored token.
            context.deleteSharedPreferences(FILE)
            open(context)
        } // still null ⇒ isSecure == false
    }

    /** Whether the token is backed by encrypted at-rest storage. */
    val isSecure: Boolean get() = prefs != null

    var token: String?
        get() = prefs?.getString(KEY, null) ?: memoryOnly
        set(v) {
            // The memory copy is kept only when there is no encrypted store, so it can never
            // shadow a stored value.
            memoryOnly = if (prefs == null) v else null
            // commit writes synchronously, so the change is persisted before the setter returns. A
            // null value removes the key.
            prefs?.edit()?.apply {
                if (v == null) remove(KEY) else putString(KEY, v)
            }?.commit()
        }

    /**
     * Returns null instead of throwing when the encrypted preferences can't
     * be created.
     */
    private fun open(context: Context): SharedPreferences? = try {
        val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            context, FILE, key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (e: Exception) {
        RingLog.e("EncryptedSharedPreferences unavailable", e)
        null
    }

    companion object {
        private const val FILE = "posso_secure"
        private const val KEY = "device_token"
    }
}
