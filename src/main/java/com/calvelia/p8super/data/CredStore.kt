/*
 * Keeps the login session, update-check settings, known channel room ids, a manually chosen place
 * and a device install id in one private SharedPreferences file, all behind a singleton. init must
 * run first: it sets the lateinit preferences handle and the application context, then copies a
 * login session from the older "p8" file if none exists here. Each property reads preferences on
 * every access and writes with apply, so later reads see a write at once while the disk write
 * happens asynchronously.
 */
package com.calvelia.p8super.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

// 凭据与配置本地持久化（SharedPreferences，p8super 命名空间）。
object CredStore {
    private const val PREFS = "p8super"
    /**
     * Any property access before init throws, because this handle is lateinit.
     */
    private lateinit var sp: SharedPreferences
    /**
     * Only installId uses this; while it is null, installId falls back to a random id.
     */
    private var appContext: android.content.Context? = null

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
        sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Runs after sp is assigned because the migration reads and writes through it.
        migrateLegacyPrefs(ctx)
    }

    // 旧的 p8 命名空间：当前无登录态时从 p8 搬一次登录态（已有 s_token 则不动）
    private fun migrateLegacyPrefs(ctx: Context) {
        // A token already stored here, even a blank one, stops the copy. After logout removes the
        // token, a later init copies from the old file again if that file still holds a token.
        if (sp.getString("s_token", null) != null) return
        val old = ctx.getSharedPreferences("p8", Context.MODE_PRIVATE)
        val t = old.getString("s_token", null) ?: return
        // Defaults match the session getter, quota 4 included. install_id is copied but
        // device_id_v2 is not, so installId replaces the copied id on its first read unless the
        // flag was already set here.
        sp.edit()
            .putString("s_token", t)
            .putString("s_uid", old.getString("s_uid", "") ?: "")
            .putString("s_email", old.getString("s_email", "") ?: "")
            .putString("s_dname", old.getString("s_dname", null))
            .putInt("s_quota", old.getInt("s_quota", 4))
            .putString("s_exp", old.getString("s_exp", "") ?: "")
            .putString("install_id", old.getString("install_id", null))
            .apply()
    }

    // 登录态
    var session: Session?
        get() {
        // Only the token decides whether a session exists. Missing fields become empty strings, a
        // null name or quota 4.
        val token = sp.getString("s_token", null) ?: return null
        val uid = sp.getString("s_uid", "") ?: ""
        val email = sp.getString("s_email", "") ?: ""
        val dname = sp.getString("s_dname", null)
        val quota = sp.getInt("s_quota", 4)
        val exp = sp.getString("s_exp", "") ?: ""
        return Session(token, uid, email, dname, quota, exp)
        }
        set(v) {
        val e = sp.edit()
        // Null removes all six keys, so the getter then returns null and loggedIn becomes false.
        if (v == null) {
            e.remove("s_token").remove("s_uid").remove("s_email")
                .remove("s_dname").remove("s_quota").remove("s_exp")
        } else {
            e.putString("s_token", v.token)
                .putString("s_uid", v.uid)
                .putString("s_email", v.email)
                .putString("s_dname", v.displayName)
                .putInt("s_quota", v.aiRoleQuota)
                .putString("s_exp", v.expiresAt)
        }
        e.apply()
        }

    /**
     * Unlike session, a blank token counts as logged out, so session can be non-null while this is
     * false.
     */
    val loggedIn: Boolean get() = !sp.getString("s_token", null).isNullOrBlank()

    // 电池优化白名单引导：是否已弹过
    var batteryPrompted: Boolean
        get() = sp.getBoolean("battery_prompted", false)
        set(v) = sp.edit().putBoolean("battery_prompted", v).apply()

    // 自更新：上次检查时间（初始 0）
    var lastUpdateCheckAt: Long
        get() = sp.getLong("last_update_check_at", 0L)
        set(v) = sp.edit().putLong("last_update_check_at", v).apply()

    // 自更新：被忽略的 versionCode（初始 0）
    var dismissedUpdateVersionCode: Int
        get() = sp.getInt("dismissed_update_version_code", 0)
        set(v) = sp.edit().putInt("dismissed_update_version_code", v).apply()

    // 自更新：是否自动检查升级（默认 true）
    var autoUpdateEnabled: Boolean
        get() = sp.getBoolean("auto_update_enabled", true)
        set(v) = sp.edit().putBoolean("auto_update_enabled", v).apply()

    // 频道：已知的 roomId 集合（以字符串集合存储，非数字项忽略）
    var knownChannelRoomIds: Set<Int>
        get() = sp.getStringSet("channel_room_ids", emptySet())
            ?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()
        set(v) = sp.edit().putStringSet("channel_room_ids", v.map { it.toString() }.toSet()).apply()

    // 手动地点（名称与经纬度，经纬度以 float 存储）
    var manualPlaceName: String?
        get() = sp.getString("manual_place_name", null)
        set(v) { sp.edit().putString("manual_place_name", v).apply() }

    /**
     * Stored as a Float, which keeps about seven significant digits: 116.397128 reads back near
     * 116.39713. An unset value reads as 0.0, the same as a real zero.
     */
    var manualPlaceLat: Double
        get() = sp.getFloat("manual_place_lat", 0f).toDouble()
        set(v) { sp.edit().putFloat("manual_place_lat", v.toFloat()).apply() }

    var manualPlaceLon: Double
        get() = sp.getFloat("manual_place_lon", 0f).toDouble()
        set(v) { sp.edit().putFloat("manual_place_lon", v.toFloat()).apply() }

    // install_id v2：Android ID|厂商|型号 取 SHA-256 的前 12 位 hex；
    // 取不到时退回随机 UUID 的前 12 位，结果写回并标记 device_id_v2。
    val installId: String
        get() {
            // The cached id is reused only when the v2 flag is set and the id has exactly 12
            // characters; otherwise a new one is derived.
            val isV2 = sp.getBoolean("device_id_v2", false)
            val cached = sp.getString("install_id", null)
            if (isV2 && cached != null && cached.length == 12) return cached
            val androidId = runCatching {
                val cr = appContext?.contentResolver ?: return@runCatching null
                // A null ANDROID_ID becomes an empty string, so the hash then depends only on
                // manufacturer and model.
                val aid = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID) ?: ""
                val combined = "$aid|${Build.MANUFACTURER}|${Build.MODEL}"
                // Twelve hex characters are the first 6 bytes of the digest. Any exception in this
                // block becomes null through getOrNull.
                MessageDigest.getInstance("SHA-256")
                    .digest(combined.toByteArray(Charsets.UTF_8))
                    .joinToString("") { "%02x".format(it) }
                    .take(12)
            }.getOrNull()
            // The random fallback differs on each computation, but it is saved together with the
            // flag, so later reads return it from the cache.
            val v = androidId ?: UUID.randomUUID().toString().replace("-", "").take(12)
            sp.edit().putString("install_id", v).putBoolean("device_id_v2", true).apply()
            return v
        }
}
