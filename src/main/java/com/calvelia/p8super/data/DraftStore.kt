/*
 * Keeps one unsent text per positive room id in a private preferences file, which is opened lazily
 * from the app context.
 */
package com.calvelia.p8super.data

import android.content.Context
import android.content.SharedPreferences
import com.calvelia.p8super.util.AppState

/**
 * Per-room composer draft persistence, backed by SharedPreferences keyed
 * by room id ("draft_<roomId>"). A blank draft removes the stored entry.
 */
object DraftStore {
    private const val PREFS = "p8super_drafts"
    private const val KEY = "draft_"
    @Volatile private var sp: SharedPreferences? = null

    /**
     * Lazy open with a double check under a lock; returns null while the app context is
     * unavailable, so callers silently do nothing.
     */
    private fun prefs(): SharedPreferences? {
        sp?.let { return it }
        val app = runCatching { AppState.appContext }.getOrNull() ?: return null
        synchronized(this) {
            return sp ?: app.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).also { sp = it }
        }
    }

    fun get(roomId: Int): String {
        // Non-positive ids have no draft, and a missing entry also yields an empty string.
        if (roomId <= 0) return ""
        return prefs()?.getString("$KEY$roomId", "").orEmpty()
    }

    fun set(roomId: Int, text: String) {
        if (roomId <= 0) return
        val p = prefs() ?: return
        // Blank text deletes the key instead of storing whitespace.
        if (text.isBlank()) p.edit().remove("$KEY$roomId").apply()
        else p.edit().putString("$KEY$roomId", text).apply()
    }

    fun clear(roomId: Int) {
        if (roomId <= 0) return
        prefs()?.edit()?.remove("$KEY$roomId")?.apply()
    }
}
