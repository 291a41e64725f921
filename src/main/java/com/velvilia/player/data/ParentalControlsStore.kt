/*
 * Persists the kids mode switch, the active viewing profile, the adult content flag and a salted
 * SHA-256 hash of the PIN in private shared preferences. Each mutator validates with require,
 * which throws IllegalArgumentException carrying the message, and writes with apply. It then
 * returns a fresh state() read, so callers get what was stored. PIN checks compare hashes through
 * verify, and only the hash is written.
 */
package com.velvilia.player.data

import android.content.Context
import java.security.MessageDigest

class ParentalControlsStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "velvilia_parental_controls",
        Context.MODE_PRIVATE
    )

    fun state(): ParentalState {
        val kidsEnabled = preferences.getBoolean(KEY_KIDS_ENABLED, false)
        // valueOf throws on an unknown stored name, which runCatching turns into NORMAL.
        val profile = runCatching {
            ViewingProfile.valueOf(
                preferences.getString(KEY_ACTIVE_PROFILE, ViewingProfile.NORMAL.name)
                    ?: ViewingProfile.NORMAL.name
            )
        }.getOrDefault(ViewingProfile.NORMAL)
        // While kids mode is off the stored profile is ignored and NORMAL is reported.
        // pinConfigured only checks that the hash key exists.
        return ParentalState(
            kidsEnabled = kidsEnabled,
            activeProfile = if (kidsEnabled) profile else ViewingProfile.NORMAL,
            pinConfigured = preferences.contains(KEY_PIN_HASH),
            adultContentVisible = preferences.getBoolean(KEY_ADULT_CONTENT_VISIBLE, false)
        )
    }

    fun enableKids(pin: String): ParentalState {
        // Only the length is checked, not that the characters are digits. Any existing PIN hash is
        // replaced without checking it, and adult content is hidden again.
        require(pin.length >= 4) { "El PIN debe tener al menos 4 números." }
        preferences.edit()
            .putBoolean(KEY_KIDS_ENABLED, true)
            .putString(KEY_PIN_HASH, hash(pin))
            .putString(KEY_ACTIVE_PROFILE, ViewingProfile.KIDS.name)
            .putBoolean(KEY_ADULT_CONTENT_VISIBLE, false)
            .apply()
        return state()
    }

    fun configurePin(pin: String): ParentalState {
        require(pin.length >= 4) { "El PIN debe tener al menos 4 números." }
        preferences.edit().putString(KEY_PIN_HASH, hash(pin)).apply()
        return state()
    }

    fun enableAdultContent(pin: String): ParentalState {
        // With no PIN stored yet, the given one becomes the PIN; otherwise it must match. Kids
        // mode stays on, and only the active profile moves to NORMAL.
        if (state().pinConfigured) {
            require(verify(pin)) { "PIN incorrecto." }
        } else {
            require(pin.length >= 4) { "El PIN debe tener al menos 4 números." }
            preferences.edit().putString(KEY_PIN_HASH, hash(pin)).apply()
        }
        preferences.edit()
            .putBoolean(KEY_ADULT_CONTENT_VISIBLE, true)
            .putString(KEY_ACTIVE_PROFILE, ViewingProfile.NORMAL.name)
            .apply()
        return state()
    }

    fun disableKids(pin: String): ParentalState {
        // verify is false while no hash is stored, so this fails until a PIN exists. The adult
        // content flag is left as it was.
        require(verify(pin)) { "PIN incorrecto." }
        preferences.edit()
            .putBoolean(KEY_KIDS_ENABLED, false)
            .putString(KEY_ACTIVE_PROFILE, ViewingProfile.NORMAL.name)
            .apply()
        return state()
    }

    fun changePin(currentPin: String, newPin: String): ParentalState {
        require(verify(currentPin)) { "PIN actual incorrecto." }
        require(newPin.length >= 4) { "El PIN nuevo debe tener al menos 4 números." }
        preferences.edit().putString(KEY_PIN_HASH, hash(newPin)).apply()
        return state()
    }

    fun switchProfile(profile: ViewingProfile, pin: String? = null): ParentalState {
        val state = state()
        // Leaving the kids profile requires the PIN.
        if (profile == ViewingProfile.NORMAL && state.kidsEnabled &&
            state.activeProfile == ViewingProfile.KIDS
        ) {
            require(pin != null && verify(pin)) { "PIN incorrecto." }
        }
        // Switching into KIDS needs no PIN. With kids mode off the profile is still written, but
        // state() keeps reporting NORMAL.
        preferences.edit().putString(KEY_ACTIVE_PROFILE, profile.name).apply()
        return state()
    }

    fun verify(pin: String): Boolean =
        preferences.getString(KEY_PIN_HASH, null) == hash(pin)

    /**
     * The fixed "VelviLia:" prefix is salted in, so stored hashes only match PINs hashed through
     * this method.
     */
    private fun hash(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("VelviLia:$value".toByteArray())
        // Each byte becomes two lowercase hex digits, giving 64 characters for the 32-byte digest.
        return bytes.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    companion object {
        private const val KEY_KIDS_ENABLED = "kids_enabled"
        private const val KEY_PIN_HASH = "pin_hash"
        private const val KEY_ACTIVE_PROFILE = "active_profile"
        private const val KEY_ADULT_CONTENT_VISIBLE = "adult_content_visible"
    }
}
