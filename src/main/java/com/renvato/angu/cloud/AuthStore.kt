/*
 * Keeps one cloud session in private app preferences. Save writes every field in one asynchronous
 * edit, load rebuilds the session from them, and clear wipes them all.
 */
package com.renvato.angu.cloud

import android.content.Context
import android.content.SharedPreferences

/** Persists the cloud session locally. */
class AuthStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("angu_cloud_auth", Context.MODE_PRIVATE)

    fun load(): Session? {
        // Only the access token decides whether a session exists; other missing fields fall back
        // to empty strings or a zero expiry.
        val access = prefs.getString("access", null) ?: return null
        return Session(
            accessToken = access,
            refreshToken = prefs.getString("refresh", "") ?: "",
            expiresAtEpochSec = prefs.getLong("exp", 0L),
            userId = prefs.getString("uid", "") ?: "",
            email = prefs.getString("email", "") ?: "",
        )
    }

    fun save(s: Session) {
        prefs.edit()
            .putString("access", s.accessToken)
            .putString("refresh", s.refreshToken)
            .putLong("exp", s.expiresAtEpochSec)
            .putString("uid", s.userId)
            .putString("email", s.email)
            .apply()
    }

    fun clear() = prefs.edit().clear().apply()
}
