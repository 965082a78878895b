/*
 * Stores each user setting under its own SharedPreferences key. Every getter reads the stored
 * value or falls back to a fixed default. Every setter wraps its key and value in a Pair and hands
 * it to the private put extension, which picks the typed editor call and commits at once.
 */
package net.teldalor.brainwaves.app.data

import android.content.SharedPreferences

class AppPreferencesImpl(var sharedPreferences: SharedPreferences): AppPreferences {

    /**
     * Key names under which the values are saved; renaming one makes earlier saved values
     * unreachable, so the getter returns its default.
     */
    companion object {
        const val LOCKED = "LOCKED"
        const val HZ_RANGE = "HZ_RANGE"
        const val TIMER_IN_MINUTES = "TIMER_IN_MINUTES"
        const val LAST_USED_PRESET = "LAST_USED_PRESET"
        const val DARK_THEME = "DARK_THEME"
        const val RIGHT_GAIN = "RIGHT_GAIN"
        const val LEFT_GAIN = "LEFT_GAIN"
        const val LEFT_WAVE = "LEFT_WAVE"
        const val RIGHT_WAVE = "RIGHT_WAVE"
        const val PRESET_NAME = "PRESET_NAME"
    }

    /**
     * Defaults to true when nothing has been saved yet.
     */
    override var locked: Boolean
        get() = sharedPreferences.getBoolean(LOCKED, true)
        set(value) = sharedPreferences.edit().put(LOCKED to value)

    override var hzRange: Int
        get() = sharedPreferences.getInt(HZ_RANGE, 528)
        set(value) = sharedPreferences.edit().put(HZ_RANGE to value)

    override var timerInMinutes: Int
        get() = sharedPreferences.getInt(TIMER_IN_MINUTES, 30)
        set(value) = sharedPreferences.edit().put(TIMER_IN_MINUTES to value)

    /**
     * Defaults to 1 until a preset id has been stored.
     */
    override var lastUsedPreset: Long
        get() = sharedPreferences.getLong(LAST_USED_PRESET, 1)
        set(value) = sharedPreferences.edit().put(LAST_USED_PRESET to value)

    override var darkTheme: Boolean
        get() = sharedPreferences.getBoolean(DARK_THEME, true)
        set(value) = sharedPreferences.edit().put(DARK_THEME to value)

    /**
     * Both gains share the same default, so an untouched install starts with equal left and right
     * values.
     */
    override var rightGain: Int
        get() = sharedPreferences.getInt(RIGHT_GAIN, 500000000)
        set(value) = sharedPreferences.edit().put(RIGHT_GAIN to value)

    override var leftGain: Int
        get() = sharedPreferences.getInt(LEFT_GAIN, 500000000)
        set(value) = sharedPreferences.edit().put(LEFT_GAIN to value)

    /**
     * The left and right wave defaults differ by 500 (25000 against 25500).
     */
    override var leftWave: Int
        get() = sharedPreferences.getInt(LEFT_WAVE, 25000)
        set(value) = sharedPreferences.edit().put(LEFT_WAVE to value)

    override var rightWave: Int
        get() = sharedPreferences.getInt(RIGHT_WAVE, 25500)
        set(value) = sharedPreferences.edit().put(RIGHT_WAVE to value)

    /**
     * Reads "Tap to Save" until a name has been stored; assigning null throws NullPointerException
     * through the non-null assertion in the setter.
     */
    override var presetName: String?
        get() = sharedPreferences.getString(PRESET_NAME, "Tap to Save")
        set(value) = sharedPreferences.edit().put(PRESET_NAME to value!!)

    /**
     * commit() writes synchronously on the calling thread, and its success result is ignored.
     * String, Int, Boolean, Long and Float are each written with the matching typed call. Any
     * other type, such as Double, reaches error() and throws IllegalStateException without
     * writing.
     */
    fun SharedPreferences.Editor.put(pair: Pair<String, Any>) {
        val key = pair.first
        when (val v = pair.second) {
            is String -> putString(key, v).commit()
            is Int -> putInt(key, v).commit()
            is Boolean -> putBoolean(key, v).commit()
            is Long -> putLong(key, v).commit()
            is Float -> putFloat(key, v).commit()
            else -> error("Only primitive types can be stored in SharedPreferences")
        }
    }
}
