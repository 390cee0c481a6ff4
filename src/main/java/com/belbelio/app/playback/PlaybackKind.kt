/*
 * Tells synthesized speech items apart from plain audio items; serializable with kotlinx.
 */
package com.belbelio.app.playback

import kotlinx.serialization.Serializable

@Serializable
enum class PlaybackKind {
    TTS,
    AUDIO
}
