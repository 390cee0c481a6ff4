/*
 * Lets a MainViewModel's setPlaybackSpeed be passed wherever a (Float) -> Unit is expected.
 */
package com.belbelio.app.tts.ui

import com.belbelio.app.app.ui.MainViewModel

private class SetPlaybackSpeedReference(
    private val receiver: MainViewModel,
) : (Float) -> Unit {
    override fun invoke(p0: Float) = receiver.setPlaybackSpeed(p0)
}
