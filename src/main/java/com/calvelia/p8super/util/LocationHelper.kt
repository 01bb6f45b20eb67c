/*
 * Gives the app a recent GPS-only position, or null. lastKnown reads the GPS provider's cached
 * location and rejects it unless fine permission is held and the provider is on. The fix must also
 * be at most 30 minutes old, with any reported accuracy within 500 m. Its longitude must roughly
 * agree with the device time zone.
 */
package com.calvelia.p8super.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import java.util.TimeZone

object LocationHelper {

    /**
     * acc is 0 when the location reported no accuracy, and src is always the GPS provider name.
     */
    data class Fix(val lat: Double, val lon: Double, val acc: Float, val src: String)

    fun hasPermission(ctx: Context) =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun hasFinePermission(ctx: Context) =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    // 轻量 GPS 可疑检测:设备时区偏移与经度东西时区差超 4.5 小时 → 返回 true
    fun timezoneSuspicious(lon: Double): Boolean {
        // The offset includes daylight saving at the current instant, so UTC+8 gives 8.0.
        val offsetHours = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3_600_000.0
        val geoHours = lon / 15.0
        // The gap is taken around the clock, so +13 at lon -175 (-11.7h) is 0.7h, not 24.7h.
        val gap = Math.abs(offsetHours - geoHours) % 24
        // Example: offset +8 at lon 2.35 gives geoHours 0.16 and gap 7.84; min(7.84, 16.16)
        // exceeds 4.5, so the fix is flagged.
        return minOf(gap, 24 - gap) > MAX_TZ_GAP_HOURS
    }

    fun lastKnown(ctx: Context): Fix? {
        if (!hasPermission(ctx)) return null
        // 只使用 GPS 卫星定位，不使用 WiFi/基站/IP 等非 GPS 定位源
        if (!hasFinePermission(ctx)) return null

        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return null
        // Exceptions from the read, such as SecurityException, become null like every other
        // rejection.
        val loc = runCatching { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull() ?: return null

        if (System.currentTimeMillis() - loc.time > MAX_AGE_MS) return null
        // A fix that reports no accuracy passes this check.
        if (loc.hasAccuracy() && loc.accuracy > MAX_GPS_ACCURACY_M) return null
        if (timezoneSuspicious(loc.longitude)) return null

        return Fix(loc.latitude, loc.longitude, if (loc.hasAccuracy()) loc.accuracy else 0f, LocationManager.GPS_PROVIDER)
    }

    private const val MAX_AGE_MS = 30 * 60_000L
    private const val MAX_GPS_ACCURACY_M = 500f
    private const val MAX_TZ_GAP_HOURS = 4.5
}
