/*
 * Builds cached 16-bit PCM WAV files of a requested length that match the sample rate and channel
 * count of a source WAV, and reads WAV format headers. fileFor first calls readFormat on the
 * source and then derives the frame and byte counts. It reuses a file in the directory whose name
 * and length already match. Otherwise it writes a header into a temporary file and moves that file
 * into place. readFormat walks the RIFF chunks to the fmt chunk and accepts only 16-bit mono or
 * stereo. Each failure path returns null instead of throwing.
 */
package com.belbelio.app.service

import java.io.File
import java.io.RandomAccessFile

internal object WavBoundarySilence {
    private const val WAV_HEADER_BYTES = 44L
    private const val PCM_BITS_PER_SAMPLE = 16
    private const val PCM_BYTES_PER_SAMPLE = 2
    private const val PCM_FORMAT = 1
    private const val EXTENSIBLE_FORMAT = 0xfffe
    /**
     * Durations are accepted only from 1 to this many milliseconds; anything else makes fileFor
     * return null.
     */
    private const val MAX_DURATION_MS = 1_000L

    fun fileFor(
        source: File,
        directory: File,
        durationMs: Long,
    ): File? {
        val format = readFormat(source) ?: return null
        if (durationMs !in 1..MAX_DURATION_MS) return null
        // Truncating division, floored at one frame: 44100 Hz for 250 ms gives 11025 frames, while
        // 100 Hz for 1 ms computes 0 and is raised to 1.
        val frames = maxOf(1L, format.sampleRate * durationMs / 1000L)
        val dataBytes = frames * format.channelCount * PCM_BYTES_PER_SAMPLE
        // The RIFF and data sizes are written as 32-bit ints, so header plus data must fit within
        // Int.MAX_VALUE.
        if (dataBytes > Int.MAX_VALUE - WAV_HEADER_BYTES) return null

        directory.mkdirs()
        val target =
            File(
                directory,
                "pcm$PCM_BITS_PER_SAMPLE-${format.sampleRate}-" +
                    "${format.channelCount}-${durationMs}ms.wav",
            )
        // The name encodes bit depth, rate, channels and duration, so an existing file of exactly
        // the expected size is returned without being rewritten.
        if (target.isFile && target.length() == WAV_HEADER_BYTES + dataBytes) return target

        // A dot-prefixed name with a nanoTime suffix keeps concurrent writers apart and keeps
        // partial output off the target name.
        val temporary = File(directory, ".${target.name}.${System.nanoTime()}.tmp")
        return runCatching {
            // setLength sizes the whole file up front; only the 44 header bytes are then written,
            // little-endian as RIFF requires.
            RandomAccessFile(temporary, "rw").use { output ->
                output.setLength(WAV_HEADER_BYTES + dataBytes)
                output.writeBytes("RIFF")
                // The RIFF size counts everything after the first 8 bytes: 36 header bytes plus
                // the data.
                output.writeLittleEndianInt((36L + dataBytes).toInt())
                output.writeBytes("WAVEfmt ")
                // The fmt body is 16 bytes, and the format code written is always 1, even when the
                // source used the extensible code.
                output.writeLittleEndianInt(16)
                output.writeLittleEndianShort(PCM_FORMAT)
                output.writeLittleEndianShort(format.channelCount)
                output.writeLittleEndianInt(format.sampleRate)
                // Byte rate: 44100 Hz stereo gives 44100 × 2 × 2 = 176400.
                output.writeLittleEndianInt(
                    format.sampleRate * format.channelCount * PCM_BYTES_PER_SAMPLE,
                )
                output.writeLittleEndianShort(format.channelCount * PCM_BYTES_PER_SAMPLE)
                output.writeLittleEndianShort(PCM_BITS_PER_SAMPLE)
                output.writeBytes("data")
                output.writeLittleEndianInt(dataBytes.toInt())
            }
            // Fall back to copying when the temporary file cannot be moved into place.
            if (!temporary.renameTo(target)) {
                temporary.copyTo(target, overwrite = true)
                temporary.delete()
            }
            target
        }.getOrElse {
            temporary.delete()
            null
        }
    }

    /**
     * Returns null for files shorter than a minimal header, non-RIFF/WAVE files, bad chunk sizes,
     * no fmt chunk, or anything other than 16-bit PCM or extensible with one or two channels; I/O
     * errors also become null. The returns inside use leave readFormat directly because
     * runCatching and use are inline.
     */
    fun readFormat(file: File): PcmWavFormat? =
        runCatching {
            RandomAccessFile(file, "r").use { input ->
                if (input.length() < WAV_HEADER_BYTES || input.readAscii(4) != "RIFF") {
                    return null
                }
                input.skipBytes(4)
                if (input.readAscii(4) != "WAVE") return null

                while (input.filePointer + 8 <= input.length()) {
                    val id = input.readAscii(4)
                    val size = input.readLittleEndianInt()
                    // A declared size whose top byte is 0x80 or above reads as negative, and such
                    // a chunk is rejected, as is one that runs past the end of the file.
                    if (size < 0 || input.filePointer + size > input.length()) return null
                    if (id == "fmt " && size >= 16) {
                        val formatCode = input.readLittleEndianShort()
                        val channels = input.readLittleEndianShort()
                        val sampleRate = input.readLittleEndianInt()
                        // Skips the byte rate (4 bytes) and block align (2 bytes) to reach bits
                        // per sample.
                        input.skipBytes(6)
                        val bits = input.readLittleEndianShort()
                        return if (
                            formatCode in listOf(PCM_FORMAT, EXTENSIBLE_FORMAT) &&
                            channels in 1..2 &&
                            sampleRate > 0 &&
                            bits == PCM_BITS_PER_SAMPLE
                        ) {
                            PcmWavFormat(sampleRate = sampleRate, channelCount = channels)
                        } else {
                            null
                        }
                    }
                    // Chunks are padded to an even number of bytes.
                    input.seek(input.filePointer + size + (size and 1))
                }
                null
            }
        }.getOrNull()

    private fun RandomAccessFile.readAscii(length: Int): String {
        val bytes = ByteArray(length)
        readFully(bytes)
        return String(bytes, Charsets.US_ASCII)
    }

    /**
     * Assembles four unsigned bytes, lowest first.
     */
    private fun RandomAccessFile.readLittleEndianInt(): Int =
        readUnsignedByte() or
            (readUnsignedByte() shl 8) or
            (readUnsignedByte() shl 16) or
            (readUnsignedByte() shl 24)

    private fun RandomAccessFile.readLittleEndianShort(): Int =
        readUnsignedByte() or (readUnsignedByte() shl 8)

    /**
     * Masking after ushr emits the low byte first, in RIFF little-endian order.
     */
    private fun RandomAccessFile.writeLittleEndianInt(value: Int) {
        write(value and 0xff)
        write((value ushr 8) and 0xff)
        write((value ushr 16) and 0xff)
        write((value ushr 24) and 0xff)
    }

    private fun RandomAccessFile.writeLittleEndianShort(value: Int) {
        write(value and 0xff)
        write((value ushr 8) and 0xff)
    }
}
