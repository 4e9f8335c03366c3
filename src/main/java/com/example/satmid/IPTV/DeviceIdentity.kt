/*
 * Returns a device id and numeric key that persist in private shared preferences, so they are
 * created on the first call and reused after that. Later calls return the saved pair when both
 * values are non-blank. Otherwise a new id is derived from the Android ID and package name, and a
 * fresh random key is generated.
 */
package com.example.satmid.IPTV

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

object DeviceIdentity {
    private const val PREFS = "satmid_device_identity"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_DEVICE_KEY = "device_key"

    data class Identity(val deviceId: String, val deviceKey: String)

    fun getOrCreate(context: Context): Identity {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val savedId = prefs.getString(KEY_DEVICE_ID, null)
        val savedKey = prefs.getString(KEY_DEVICE_KEY, null)
        /**
         * If either value is missing or blank, both are regenerated and both are overwritten.
         */
        if (!savedId.isNullOrBlank() && !savedKey.isNullOrBlank()) {
            return Identity(savedId, savedKey)
        }

        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val raw = "$androidId|${context.packageName}"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        val hex = digest.joinToString("") { "%02X".format(it) }
        // MAC-style id built from the first 12 hex digits of the hash
        val generated = hex.take(12).padEnd(12, '0').chunked(2).joinToString(":")
        /**
         * nextInt's upper bound is exclusive, so the key is a six-digit number from 100000 to
         * 999998.
         */
        val generatedKey = SecureRandom().asKotlinRandom().nextInt(100000, 999999).toString()
        prefs.edit()
            .putString(KEY_DEVICE_ID, generated)
            .putString(KEY_DEVICE_KEY, generatedKey)
            .apply()
        return Identity(generated, generatedKey)
    }
}
