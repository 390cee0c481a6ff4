/*
 * Finds silent stretches in an in-memory 16-bit PCM WAV clip. analyze relies on parseWav for the
 * rate, channel count and data location. It measures the RMS of the channel-averaged signal in 10
 * ms windows and marks windows below a threshold tied to the loudest window as silent. Runs of
 * silent windows become millisecond spans, kept only when long enough, with a shorter minimum for
 * runs touching the start or end. Analysis holds the spans and derives leading, trailing and
 * speech durations from them.
 */
package com.belbelio.app.service

import kotlin.math.sqrt

internal object WavSpeechAnalysis {
    /**
     * A window is silent below 4% of the peak window RMS, but the threshold never drops below the
     * floor of 110; both are in raw 16-bit sample units.
     */
    private const val RELATIVE_SILENCE_FRACTION = 0.04
    private const val ABSOLUTE_SILENCE_RMS = 110.0
    /**
     * Minimum kept silence in ms: 120 for internal gaps, 40 for runs touching an edge.
     */
    private const val MIN_INTERNAL_SILENCE_MS = 120
    private const val MIN_EDGE_SILENCE_MS = 40

    data class Analysis(
        val totalMs: Long,
        val sampleRate: Int,
        val silences: List<SilenceSpan>,
    ) {
        /**
         * Leading silence is a span starting at 0 ms and trailing silence one ending at totalMs.
         * When a single span covers the whole clip, both equal totalMs and speechMs clamps to 0.
         */
        val leadingSilenceMs: Long get() = silences.firstOrNull { it.startMs == 0L }?.durationMs ?: 0
        val trailingSilenceMs: Long get() = silences.lastOrNull { it.endMs == totalMs }?.durationMs ?: 0
        val speechMs: Long get() = (totalMs - leadingSilenceMs - trailingSilenceMs).coerceAtLeast(0)
    }

    fun analyze(
        bytes: ByteArray,
        minInternalSilenceMs: Int = MIN_INTERNAL_SILENCE_MS,
        minEdgeSilenceMs: Int = MIN_EDGE_SILENCE_MS,
    ): Analysis? {
        val layout = parseWav(bytes) ?: return null
        val bytesPerFrame = layout.channels * 2
        // Integer division drops a trailing partial frame.
        val totalFrames = layout.dataBytes / bytesPerFrame
        if (totalFrames <= 0 || layout.sampleRate <= 0) return null

        // Truncated: 22050 frames at 44100 Hz gives 500 ms.
        val totalMs = totalFrames.toLong() * 1_000L / layout.sampleRate
        // 441 frames at 44100 Hz; at 22050 Hz 220 frames, so window 100 starts at 997 ms, not
        // 1000; rates under 100 Hz fall back to one frame per window.
        val framesPerWindow = (layout.sampleRate / 100).coerceAtLeast(1)
        // Ceiling division, so a final partial window is still measured.
        val windowCount = (totalFrames + framesPerWindow - 1) / framesPerWindow
        // A window's start in ms, from its frames, so a window shorter than 10 ms does not drift.
        fun windowStartMs(window: Int): Long = window.toLong() * framesPerWindow * 1_000L / layout.sampleRate
        // RMS level of the channel-averaged signal per 10 ms window.
        val normalized = DoubleArray(windowCount)
        for (window in 0 until windowCount) {
            val first = window * framesPerWindow
            val end = minOf(first + framesPerWindow, totalFrames)
            var sum = 0.0
            for (frame in first until end) {
                val offset = layout.dataOffset + frame * bytesPerFrame
                var mixed = 0
                for (channel in 0 until layout.channels) {
                    mixed += sample16(bytes, offset + channel * 2)
                }
                // Stereo samples are averaged into one value before squaring.
                val value = mixed.toDouble() / layout.channels.toDouble()
                sum += value * value
            }
            // Dividing by the frames actually present keeps a short last window from being
            // diluted.
            normalized[window] = sqrt(sum / (end - first).coerceAtLeast(1))
        }

        val peak = normalized.max()
        // A clip whose loudest window is under the floor is reported as one silence over the whole
        // clip, with no minimum-length check.
        if (peak < ABSOLUTE_SILENCE_RMS) {
            return Analysis(totalMs, layout.sampleRate, listOf(SilenceSpan(0, totalMs)))
        }
        // Peak 5000 gives max(200, 110) = 200; peak 2000 gives max(80, 110) = 110.
        val threshold = maxOf(peak * RELATIVE_SILENCE_FRACTION, ABSOLUTE_SILENCE_RMS)
        val silences = mutableListOf<SilenceSpan>()
        // -1 means no silent run is open.
        var startWindow = -1
        normalized.indices.forEach { index ->
            val isSilent = normalized[index] < threshold
            if (isSilent && startWindow < 0) startWindow = index
            // A run closes at the first loud window, or at the last window while still silent, in
            // which case it ends at totalMs.
            if ((!isSilent || index == windowCount - 1) && startWindow >= 0) {
                val endWindow = if (isSilent) windowCount else index
                val startMs = windowStartMs(startWindow)
                val endMs = if (endWindow == windowCount) totalMs else windowStartMs(endWindow)
                // A 60 ms run at the start is kept under the 40 ms edge minimum, while a 60 ms
                // internal gap is dropped under the default 120 ms.
                val isEdge = startMs == 0L || endMs == totalMs
                val minimumMs = if (isEdge) minEdgeSilenceMs else minInternalSilenceMs
                if (endMs - startMs >= minimumMs) silences += SilenceSpan(startMs, endMs)
                startWindow = -1
            }
        }
        return Analysis(totalMs, layout.sampleRate, silences)
    }

    /**
     * Scans every chunk from offset 12, and a later fmt or data chunk overwrites an earlier one.
     * Returns null for a non-RIFF/WAVE buffer or a format code other than 1 or 0xfffe. It also
     * returns null without a data chunk, 16-bit depth, a positive rate, or one or two channels.
     */
    private fun parseWav(bytes: ByteArray): PcmLayout? {
        if (bytes.size < 44 || !bytes.hasTag(0, "RIFF") || !bytes.hasTag(8, "WAVE")) return null
        var position = 12
        var sampleRate = 0
        var channels = 0
        var bits = 0
        var dataOffset = -1
        var dataBytes = 0
        while (position + 8 <= bytes.size) {
            val size = bytes.int32(position + 4)
            // Clamp chunk sizes that are negative or run past the end of the buffer.
            val safeSize = size.takeIf { it in 0..(bytes.size - position - 8) } ?: (bytes.size - position - 8)
            val chunkData = position + 8
            if (bytes.hasTag(position, "fmt ") && safeSize >= 16) {
                val format = bytes.int16(chunkData)
                channels = bytes.int16(chunkData + 2)
                sampleRate = bytes.int32(chunkData + 4)
                bits = bytes.int16(chunkData + 14)
                if (format != 1 && format != 0xfffe) return null
            } else if (bytes.hasTag(position, "data")) {
                dataOffset = chunkData
                dataBytes = safeSize
            }
            // Skips the chunk header, its body and one pad byte for odd sizes; the clamped size is
            // never negative, so the position always moves forward.
            position += 8 + safeSize + (safeSize and 1)
        }
        if (sampleRate <= 0 || channels !in 1..2 || bits != 16 || dataOffset < 0) return null
        return PcmLayout(sampleRate, channels, dataOffset, dataBytes)
    }

    private class PcmLayout(
        val sampleRate: Int,
        val channels: Int,
        val dataOffset: Int,
        val dataBytes: Int,
    )

    /**
     * The high byte is left unmasked so its sign carries into the Int, giving a signed sample; if
     * fewer than two bytes remain at the offset, the sample reads as 0.
     */
    private fun sample16(bytes: ByteArray, offset: Int): Int =
        if (offset + 1 >= bytes.size) 0 else {
            (bytes[offset].toInt() and 0xff) or (bytes[offset + 1].toInt() shl 8)
        }

    /**
     * Unlike sample16, both bytes are masked, giving an unsigned 0..65535 value for header fields.
     */
    private fun ByteArray.int16(offset: Int): Int =
        (this[offset].toInt() and 0xff) or ((this[offset + 1].toInt() and 0xff) shl 8)

    private fun ByteArray.int32(offset: Int): Int =
        (this[offset].toInt() and 0xff) or ((this[offset + 1].toInt() and 0xff) shl 8) or
            ((this[offset + 2].toInt() and 0xff) shl 16) or ((this[offset + 3].toInt() and 0xff) shl 24)

    /**
     * Compares bytes as chars against ASCII tags, and returns false rather than throwing near the
     * end of the buffer.
     */
    private fun ByteArray.hasTag(offset: Int, tag: String): Boolean =
        offset + tag.length <= size && tag.indices.all { this[offset + it].toInt().toChar() == tag[it] }
}
