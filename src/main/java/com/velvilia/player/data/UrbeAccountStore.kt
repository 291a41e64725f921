/*
 * Keeps the panel token and the account JSON in one private preferences file, written with commit
 * so both are on disk when save returns. token and account are read separately; an account that no
 * longer parses reads as null, and clear removes both.
 */
package com.velvilia.player.data

import android.content.Context
import com.google.gson.Gson

/**
 * The panel token and the account it belongs to; a token means the app starts signed in.
 */
class UrbeAccountStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("velvilia_account", Context.MODE_PRIVATE)

    fun save(token: String, account: UrbeAccount) {
        preferences.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_ACCOUNT, Gson().toJson(account))
            .commit()
    }

    fun token(): String? = preferences.getString(KEY_TOKEN, null)

    fun account(): UrbeAccount? = preferences.getString(KEY_ACCOUNT, null)?.let { json ->
        runCatching { Gson().fromJson(json, UrbeAccount::class.java) }.getOrNull()
    }

    fun clear() {
        preferences.edit().clear().commit()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_ACCOUNT = "account"
    }
}
