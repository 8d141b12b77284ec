/*
 * Keeps user preferences in a private SharedPreferences file named "settings". Each property reads
 * its key with a default on every get and writes it with apply() on every set, so nothing is
 * cached in this class. Enum-valued settings are stored by constant name and fall back to their
 * default when the key is missing or holds a name the enum no longer has.
 */
package com.nortalix.orbitgps

import android.content.Context
import android.content.SharedPreferences

/** App-level preferences. */
class Settings(ctx: Context) {
    private val p = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    enum class Theme { AUTO, DAY, NIGHT }

    /**
     * Voice guidance is on by default, while every other boolean setting here defaults to false.
     */
    var voiceOn: Boolean
        get() = p.getBoolean("voiceOn", true)
        set(v) = p.edit().putBoolean("voiceOn", v).apply()

    /** 0..100, clamped on write. */
    var volume: Int
        get() = p.getInt("volume", 100)
        set(v) = p.edit().putInt("volume", v.coerceIn(0, 100)).apply()

    var phoneSpeaker: Boolean
        get() = p.getBoolean("phoneSpeaker", false)
        set(v) = p.edit().putBoolean("phoneSpeaker", v).apply()

    var earlyWarnings: Boolean
        get() = p.getBoolean("earlyWarnings", false)
        set(v) = p.edit().putBoolean("earlyWarnings", v).apply()

    var avoidHighways: Boolean
        get() = p.getBoolean("avoidHighways", false)
        set(v) = p.edit().putBoolean("avoidHighways", v).apply()

    var avoidFerries: Boolean
        get() = p.getBoolean("avoidFerries", false)
        set(v) = p.edit().putBoolean("avoidFerries", v).apply()

    var avoidUnpaved: Boolean
        get() = p.getBoolean("avoidUnpaved", false)
        set(v) = p.edit().putBoolean("avoidUnpaved", v).apply()

    /**
     * A stored name that matches no constant makes valueOf throw IllegalArgumentException, which
     * runCatching turns into AUTO.
     */
    var theme: Theme
        get() = runCatching { Theme.valueOf(p.getString("theme", "AUTO")!!) }
            .getOrDefault(Theme.AUTO)
        set(v) = p.edit().putString("theme", v.name).apply()

    /**
     * Works like theme: an unknown or missing name reads back as STANDARD.
     */
    var mapStyle: OfflineMaps.MapStyle
        get() = runCatching {
            OfflineMaps.MapStyle.valueOf(p.getString("mapStyle", "STANDARD")!!)
        }.getOrDefault(OfflineMaps.MapStyle.STANDARD)
        set(v) = p.edit().putString("mapStyle", v.name).apply()
}
