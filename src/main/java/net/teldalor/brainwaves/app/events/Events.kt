/*
 * Groups the plain classes used as event objects; StartFadeout carries per-channel gains.
 */
package net.teldalor.brainwaves.app.events

object Events {

    class StartFadeout(val rightGain: Float, val leftGain: Float)

    class CancelFadeout

    class FinishApp

    class RecreateTheme
}
