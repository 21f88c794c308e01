package com.midedor.app.security

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Local app lock: a 4-digit PIN stored as a salted hash (`pin_hash`, hex `pin_salt`) and the
 * biometric-unlock flag (`biometric_enabled`).
 */
class AppLockManager(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isPinSet(): Boolean = prefs.getString(KEY_PIN_HASH, null) != null

    fun isBiometricEnabled(): Boolean = prefs.getBoolean(KEY_BIOMETRIC_ENABLED, false)

    /** Every call draws a new 16-byte salt; hash and salt are written together. */
    fun setPin(pin: String) {
        val salt = ByteArray(16)
        SecureRandom().nextBytes(salt)
        val saltText = salt.joinToString("") { "%02x".format(it) }
        prefs.edit().putString(KEY_PIN_SALT, saltText).putString(KEY_PIN_HASH, hashPin(pin, salt)).commit()
    }

    /** A missing hash or a missing salt counts as a wrong PIN. */
    fun validatePin(pin: String): Boolean {
        val storedHash = prefs.getString(KEY_PIN_HASH, null) ?: return false
        val storedSalt = prefs.getString(KEY_PIN_SALT, null) ?: return false
        val salt = storedSalt.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return hashPin(pin, salt) == storedHash
    }

    /** Hash, salt and biometric flag are removed together. */
    fun removePin() {
        prefs.edit().remove(KEY_PIN_HASH).remove(KEY_PIN_SALT).remove(KEY_BIOMETRIC_ENABLED).commit()
    }

    fun setBiometricEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_BIOMETRIC_ENABLED, enabled).commit()
    }

    companion object {
        private const val PREFS_NAME = "app_lock"
        private const val KEY_PIN_HASH = "pin_hash"
        private const val KEY_PIN_SALT = "pin_salt"
        private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"

        /** SHA-256 over salt then PIN, as lower-case hex. */
        fun hashPin(pin: String, salt: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(salt)
            return digest.digest(pin.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        }
    }
}
