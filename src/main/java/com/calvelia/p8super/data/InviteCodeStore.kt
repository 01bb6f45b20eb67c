package com.calvelia.p8super.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-room invite storage, persisted in SharedPreferences:
 * roomId → latest code + link + expiry.
 */
object InviteCodeStore {
    private const val PREFS = "p8super_invites"
    private const val KEY_CODE = "invite_code_"
    private const val KEY_LINK = "invite_link_"
    private const val KEY_EXP = "invite_exp_"

    private var sp: SharedPreferences? = null

    fun init(ctx: Context) {
        sp = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun code(roomId: Int): String? = sp?.getString(KEY_CODE + roomId, null)
    fun link(roomId: Int): String? = sp?.getString(KEY_LINK + roomId, null)
    fun expiry(roomId: Int): String? = sp?.getString(KEY_EXP + roomId, null)

    fun save(roomId: Int, code: String, link: String?, expiresAt: String? = null) {
        // Until init runs, saves are dropped and every getter returns null.
        val s = sp ?: return
        s.edit().apply {
            putString(KEY_CODE + roomId, code)
            // A blank link or expiry removes the earlier stored value, which belonged to an older
            // code.
            if (!link.isNullOrBlank()) putString(KEY_LINK + roomId, link) else remove(KEY_LINK + roomId)
            if (!expiresAt.isNullOrBlank()) putString(KEY_EXP + roomId, expiresAt) else remove(KEY_EXP + roomId)
            apply()
        }
    }
}
