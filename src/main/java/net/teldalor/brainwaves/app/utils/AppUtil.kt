/*
 * Turns wave values stored as hundredths of a hertz into display text, band names and colours, and
 * supplies the built-in presets. Every band is chosen from the absolute gap between the left and
 * right waves.
 */
package net.teldalor.brainwaves.app.utils

import android.graphics.Color
import net.teldalor.brainwaves.app.models.Preset
import java.util.Locale
import kotlin.math.abs

object AppUtil {

    fun formatWaveStringFloat(wave: Float): String {
        // For example, 8525 becomes "85.25".
        return String.format(Locale.US, "%.2f", wave / 100)
    }

    fun formatResultWave(preset: Preset): String {
        // For Meditation, 89.75 minus 85.25 gives "4.50Hz".
        return String.format(Locale.US, "%.2f", Math.abs(preset.rightWave / 100f - preset.leftWave / 100f)) + "Hz"
    }

    fun getPresetTypeString(preset: Preset): String {

        val waveDiff = abs(preset.leftWave - preset.rightWave)
        // The when takes the first match, so shared edges fall to the lower band: a gap of exactly
        // 300 is Delta and 800 is Theta. Gaps above 4200 are Undefined.
        return when {
            waveDiff < 50 -> "Infra-Low"
            waveDiff in 50..300 -> "Delta"
            waveDiff in 300..800 -> "Theta"
            waveDiff in 800..1200 -> "Alpha"
            waveDiff in 1200..3800 -> "Beta"
            waveDiff in 3800..4200 -> "Gamma"
            else -> "Undefined"
        }
    }

    fun getPresetTypeString(leftWave: Int, rightWave: Int): String {

        val waveDiff = abs(leftWave - rightWave)
        return when {
            // Unlike the Preset overload, there is no Infra-Low or Undefined band, and Beta stops
            // at 2600. These edges match getColorIndicator.
            waveDiff < 300 -> "Delta"
            waveDiff in 300..800 -> "Theta"
            waveDiff in 800..1200 -> "Alpha"
            waveDiff in 1200..2600 -> "Beta"
            else -> "Gamma"
        }
    }

    fun getColorIndicator(preset: Preset): Int {
        val waveDiff = abs(preset.leftWave - preset.rightWave)

        return when {
            waveDiff < 300 -> Color.BLUE
            waveDiff in 300..800 -> Color.GREEN
            waveDiff in 800..1200 -> Color.YELLOW
            waveDiff in 1200..2600 -> Color.RED
            else -> Color.LTGRAY
        }
    }

    fun getDefaultPresetList(): List<Preset> {

        return ArrayList<Preset>().apply {
            // Every entry has id 0L. The right wave may be lower than the left, as in Sleep,
            // because the band and result text use only the absolute gap.
            add(Preset(0L, "Meditation", "", 8525, 8975, ""))
            add(Preset(0L, "Healing", "", 8072, 8222, ""))
            add(Preset(0L, "Relax", "", 9566, 10022, ""))
            add(Preset(0L, "Visualization", "", 10108, 10975, ""))
            add(Preset(0L, "Sleep", "", 7500, 7300, ""))
            add(Preset(0L, "Creative", "", 11072, 13885, ""))
            add(Preset(0L, "Focus", "", 13300, 16200, ""))
            add(Preset(0L, "Work", "", 19466, 18133, ""))
            add(Preset(0L, "Concentrate", "", 15844, 14498, ""))
            add(Preset(0L, "InfraLow", "", 8900, 8935, ""))
            add(Preset(0L, "Deep Sleep", "", 5596, 5433, ""))
        }
    }
}
