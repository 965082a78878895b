/*
 * Room entity for a named preset, holding its left and right wave values, type and result; id 0
 * lets Room assign the key.
 */
package net.teldalor.brainwaves.app.models

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Preset(@PrimaryKey(autoGenerate = true) var id: Long = 0,
                  var name: String,
                  var type: String,
                  var leftWave: Int,
                  var rightWave: Int,
                  var result: String)
