package com.velvilia.player.data

import android.content.Context
import com.google.gson.Gson

/**
 * Keeps the provider session of the signed-in account, so playback URLs can be built after a
 * restart.
 */
class ProviderStore(context: Context) {
    /**
     * applicationContext keeps the store from holding on to an Activity.
     */
    private val preferences = context.applicationContext.getSharedPreferences("velvilia_provider", Context.MODE_PRIVATE)

    fun save(session: ProviderSession) {
        // commit writes synchronously, so the session is stored before save returns.
        preferences.edit().putString(KEY_SESSION, Gson().toJson(session)).commit()
    }

    // A stored value that no longer parses counts as no session.
    fun load(): ProviderSession? = preferences.getString(KEY_SESSION, null)?.let { json ->
        runCatching { Gson().fromJson(json, ProviderSession::class.java) }.getOrNull()
    }

    fun clear() {
        // This removes every key in this file, not only the session.
        preferences.edit().clear().commit()
    }

    private companion object {
        const val KEY_SESSION = "session"
    }
}
