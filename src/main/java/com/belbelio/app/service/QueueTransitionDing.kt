/*
 * Plays a short two-tone chime as 16-bit mono PCM through a static AudioTrack. Any failure during
 * play releases the track, so the next play rebuilds it. stop only pauses, while release frees the
 * track and clears it.
 */
package com.belbelio.app.service

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin

internal const val QUEUE_DING_DURATION_MS = 550L

private const val SAMPLE_RATE = 24_000

/**
 * Synthesizes the chime on first use (~26 KB) and reuses one track.
 */
internal class QueueTransitionDing {
    private var track: AudioTrack? = null

    fun play() {
        runCatching {
            val current = track ?: createTrack().also { track = it }
            // A static track is rewound here only when not playing, so a chime that is still
            // sounding is paused before its head is reset.
            if (current.playState == AudioTrack.PLAYSTATE_PLAYING) current.pause()
            current.setPlaybackHeadPosition(0)
            current.play()
        }.onFailure { release() }
    }

    fun stop() {
        runCatching { track?.pause() }
    }

    fun release() {
        runCatching { track?.release() }
        track = null
    }

    private fun createTrack(): AudioTrack {
        val pcm = queueDingSamples()
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(pcm.size * Short.SIZE_BYTES)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
            .also { candidate ->
                check(candidate.state == AudioTrack.STATE_INITIALIZED && candidate.write(pcm, 0, pcm.size) == pcm.size) {
                    candidate.release()
                    "Queue transition audio unavailable"
                }
            }
    }
}

internal fun queueDingSamples(): ShortArray {
    // 550 ms at 24 000 Hz gives 13 200 samples.
    val count = (SAMPLE_RATE * (QUEUE_DING_DURATION_MS / 1_000f)).toInt()
    return ShortArray(count) { index ->
        val time = index.toDouble() / SAMPLE_RATE
        // The amplitude ramps linearly to full over 25 ms and then decays exponentially, and the
        // 0.18 scale keeps the mixed peak far below clipping.
        val attack = min(1.0, time / 0.025)
        val decay = exp(-7.0 * time)
        val fundamental = sin(2.0 * PI * 523.25 * time)
        val chime = sin(2.0 * PI * 784.0 * time)
        ((attack * decay * (fundamental * 0.7 + chime * 0.3)) * 0.18 * Short.MAX_VALUE).toInt().toShort()
    }
}
