package com.belbelio.app.service

import java.io.File
import java.security.MessageDigest

/**
 * A small on-disk cache of synthesized sentences: a WAV plus a compact sidecar with its playback timing. Keyed by a content hash
 * of engine + voice + speed + the exact spoken text.
 *
 * The cache is bounded by count and bytes with LRU eviction. Keys pinned by the current part are never
 * evicted.
 */
internal class RenderCache(private val dir: File) {

    data class Entry(val wav: File, val meta: File)

    fun entryFor(key: String): Entry {
        dir.mkdirs()
        return Entry(File(dir, "$key.wav"), File(dir, "$key.meta"))
    }

    /** A sibling temp file for safe rename of a fully-written render. */
    fun tempWavFor(key: String): File {
        dir.mkdirs()
        return File(dir, "$key.wav.tmp")
    }

    fun commit(key: String, tempWav: File, timing: RenderedTiming): Boolean {
        val e = entryFor(key)
        e.wav.delete()
        if (!tempWav.renameTo(e.wav)) {
            tempWav.delete()
            return false
        }
        val published = runCatching {
            e.meta.writeText(serializeSidecar(timing))
        }.isSuccess
        if (published) {
            evict()
            return true
        }
        e.wav.delete()
        e.meta.delete()
        return false
    }

    fun discard(key: String) {
        val entry = entryFor(key)
        entry.wav.delete()
        entry.meta.delete()
        File(dir, "$key.wav.tmp").delete()
    }

    /** Restore audio and timing together. An unreadable sidecar is a miss; a malformed
     *  one discards the entry. */
    fun lookup(key: String): RenderedTiming? {
        val entry = entryFor(key)
        if (!entry.wav.isFile || !entry.meta.isFile) return null
        val text = runCatching { entry.meta.readText() }.getOrNull() ?: return null
        val timing = parseSidecar(text)
        if (timing == null) {
            discard(key)
            return null
        }
        val now = System.currentTimeMillis()
        entry.wav.setLastModified(now)
        entry.meta.setLastModified(now)
        return timing
    }

    /** Pin the keys the current part can reach so eviction keeps them. */
    fun pin(keys: Set<String>) {
        synchronized(pinned) {
            pinned.clear()
            pinned.addAll(keys)
        }
    }

    /** Drop temp (partial) abandoned files on startup; never touch a fully-published entry. */
    init {
        dir.listFiles { f -> f.name.endsWith(".tmp") }?.forEach { it.delete() }
    }

    // ---- LRU eviction (never below the current needed set) -----------------

    /** Keys referenced by the current part, which eviction must not remove. */
    private val pinned = linkedSetOf<String>()

    private fun evict() {
        val wavs = dir.listFiles { f -> f.name.endsWith(".wav") } ?: return
        val pinSnapshot = synchronized(pinned) { pinned.toSet() }

        val candidates = wavs
            .map { it.name.removeSuffix(".wav") }
            .filter { it !in pinSnapshot }
            .map { it to entryFor(it) }
            .sortedBy { it.second.wav.lastModified() }

        var count = wavs.size
        var bytes = wavs.sumOf { it.length() }
        val iter = candidates.iterator()
        while ((count > MAX_ENTRIES || bytes > MAX_BYTES) && iter.hasNext()) {
            val (key, entry) = iter.next()
            bytes -= entry.wav.length()
            count--
            discard(key)
        }
    }

    fun key(engine: String?, voiceName: String?, speed: Float, spoken: String): String =
        sha256("$AUDIO_POLICY_VERSION${engine.orEmpty()}|${voiceName.orEmpty()}|$speed|$spoken")

    private fun sha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "".format(it) }
    }

    companion object {
        /** Cache policy version. */
        private const val AUDIO_POLICY_VERSION = ""

        private const val MAX_ENTRIES = 24
        private const val MAX_BYTES = 24L * 1024 * 1024 // 24 MiB

        /** Real trailing silence retained in the cached WAV, in milliseconds. */
        private const val KEPT_TRAILING_SILENCE_MS = 260L

        /**
         * The PCM time to stop copying at, keeping only a bounded slice of the engine's
         * own trailing silence. Given the total (ms) and the trailing-silence run (ms):
         *   keptEnd = max(total - trailing, 0) + min(trailing, KEPT_TRAILING_SILENCE_MS)
         * clamped so it never extends past `total`.
         */
        internal fun clipEndMs(totalMs: Long, trailingSilenceMs: Long): Long {
            val speechEnd = (totalMs - trailingSilenceMs).coerceAtLeast(0L)
            val keptSilence = trailingSilenceMs.coerceAtMost(KEPT_TRAILING_SILENCE_MS)
            return (speechEnd + keptSilence).coerceAtMost(totalMs)
        }

        // ---- Metadata sidecar (versioned line format) --------------------
        // Line 1: version. Then `key=value` lines, then `w=start:end:abs`.

        internal fun serializeSidecar(t: RenderedTiming): String = buildString {
            append("$AUDIO_POLICY_VERSION\n")
            append("engineTimed=${if (t.engineTimed) 1 else 0}\n")
            append("totalMs=${t.totalMs}\n")
            append("speechMs=${t.speechMs}\n")
            append("clipEndMs=${t.clipEndMs}\n")
            for (w in t.timeline) append("w=${w.range.first}:${w.range.last}:${w.startMs}\n")
        }

        internal fun parseSidecar(text: String): RenderedTiming? {
            val lines = text.lines()
            if (lines.firstOrNull() != AUDIO_POLICY_VERSION) return null
            var total = -1L
            var speech = -1L
            var clipEnd = -1L
            var engineTimed = false
            val words = mutableListOf<EstimatedWord>()
            for (line in lines.drop(1)) {
                if (line.isBlank()) continue
                val parts = line.split(*charArrayOf(), limit = 2)
                if (parts.size != 2) return null
                val key = parts[0]
                val value = parts[1]
                when (key) {
                    "engineTimed" -> engineTimed = value == "1"
                    "totalMs" -> total = value.toLongOrNull() ?: return null
                    "speechMs" -> speech = value.toLongOrNull() ?: return null
                    "clipEndMs" -> clipEnd = value.toLongOrNull() ?: return null
                    "w" -> {
                        val range = value.split(*charArrayOf(), limit = 3)
                        if (range.size != 3) return null
                        val start = range[0].toIntOrNull() ?: return null
                        val end = range[1].toIntOrNull() ?: return null
                        val startMs = range[2].toLongOrNull() ?: return null
                        if (end < start || startMs < 0) return null
                        words += EstimatedWord(
                            range = IntRange(start, end), startMs = startMs,
                        )
                    }
                    else -> return null
                }
            }
            if (total <= 0L || speech < 0L || clipEnd <= 0L || words.isEmpty()) return null
            return RenderedTiming(words, total, speech, clipEnd, engineTimed)
        }
    }
}
