/*
 * Records in its own preferences file whether each username has accepted the terms; names are
 * trimmed and lowercased, so " TV01 " and "tv01" share one flag.
 */
package com.velvilia.player.data

import android.content.Context

/**
 * Acceptance is kept per username and survives sign-out.
 */
class TermsAcceptanceStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("velvilia_terms", Context.MODE_PRIVATE)

    fun accepted(username: String): Boolean = preferences.getBoolean(key(username), false)

    fun accept(username: String) {
        preferences.edit().putBoolean(key(username), true).commit()
    }

    private fun key(username: String) = "accepted:${username.trim().lowercase()}"
}
