/*
 * Keeps the signed-in user's session in a private SharedPreferences file. saveSession writes the
 * token, user id, a Moshi JSON copy of the user and a login time together; the getters read them
 * back, and clearSession wipes the file. hasActiveSession looks only at the stored user id, so a
 * cached user alone does not count as signed in. Writes use apply, which updates the in-memory
 * values at once and persists to disk in the background.
 */
package com.example.data.local

import android.content.Context
import android.content.SharedPreferences
import com.example.data.model.User
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
 * Session manager that persists the signed-in user's credentials and login state
 * locally in SharedPreferences.
 */
class SessionManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("adelia_auth_session", Context.MODE_PRIVATE)
    /**
     * KotlinJsonAdapterFactory lets Moshi convert Kotlin classes by reflection, using their
     * constructor parameters.
     */
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val userAdapter: JsonAdapter<User> = moshi.adapter(User::class.java)

    companion object {
        private const val KEY_USER_ID = "user_id"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_CACHED_USER = "cached_user_json"
        private const val KEY_LAST_LOGIN = "last_login_timestamp"
    }

    /**
     * Stores an active authenticated session with token and JSON-serialized user copy
     */
    fun saveSession(user: User, token: String = "token_${user.id}_${System.currentTimeMillis()}") {
        // With no token passed, the default is built as token_<user id>_<current millis>.
        try {
            val userJson = userAdapter.toJson(user)
            // All four keys go through one editor so they are stored together; the login time
            // reads the clock again, so it may differ slightly from the millis in a default token.
            prefs.edit()
                .putString(KEY_AUTH_TOKEN, token)
                .putString(KEY_USER_ID, user.id)
                .putString(KEY_CACHED_USER, userJson)
                .putLong(KEY_LAST_LOGIN, System.currentTimeMillis())
                .apply()
        } catch (e: Exception) {
            // A serialization failure is only logged; nothing is written, so any earlier session
            // is left unchanged.
            e.printStackTrace()
        }
    }

    fun getSavedUserId(): String? {
        return prefs.getString(KEY_USER_ID, null)
    }

    fun getAuthToken(): String? {
        return prefs.getString(KEY_AUTH_TOKEN, null)
    }

    /**
     * Returns the locally cached user, or null if none is stored or it can't be parsed
     */
    fun getCachedUser(): User? {
        val json = prefs.getString(KEY_CACHED_USER, null) ?: return null
        return try {
            // fromJson can itself return null, for example when the stored text is a JSON null
            // literal.
            userAdapter.fromJson(json)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Replaces only the cached JSON copy; token, id and login time stay as they are, and it writes
     * even when no session is active.
     */
    fun updateCachedUser(user: User) {
        try {
            val userJson = userAdapter.toJson(user)
            prefs.edit().putString(KEY_CACHED_USER, userJson).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun clearSession() {
        // clear() removes every key in this preferences file, not just the four constants above.
        prefs.edit().clear().apply()
    }

    fun hasActiveSession(): Boolean {
        // A missing or blank id means no session; the token is not checked.
        return !getSavedUserId().isNullOrBlank()
    }
}
