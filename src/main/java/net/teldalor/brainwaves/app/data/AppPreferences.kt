/*
 * Declares the persisted user settings as plain read-write properties, independent of how they are
 * stored.
 */
package net.teldalor.brainwaves.app.data

interface AppPreferences {

    var locked: Boolean
    var hzRange: Int
    var timerInMinutes: Int
    var lastUsedPreset: Long
    var darkTheme: Boolean
    var rightGain: Int
    var leftGain: Int
    var leftWave: Int
    var rightWave: Int
    var presetName: String?
}
