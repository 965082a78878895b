package net.teldalor.brainwaves.app.models

/**
 * id defaults to 0 when omitted; every other field must be given.
 */
data class Preset(var id: Long = 0,
                  var name: String,
                  var type: String,
                  var leftWave: Int,
                  var rightWave: Int,
                  var result: String)
