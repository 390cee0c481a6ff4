/*
 * Computes revision strings for playback items, so that saved state can be checked against the
 * content now loaded. forItem chooses in this order: an explicit revision on the item, then a
 * metadata revision for a TTS item whose payload is not loaded, then a hash of the TTS text and
 * speech runs, then a hash of id and source for any other item. matches treats a blank revision as
 * unknown, so it never matches.
 */
package com.belbelio.app.playback

import com.belbelio.app.domain.importing.SpeechRun
import java.security.MessageDigest

object ContentRevision {
    fun forItem(item: PlaybackItem): String = when {
        item.contentRevision.isNotBlank() -> item.contentRevision
        // Example: id "a" with 12 playable sentences gives "metadata:a:12", which cannot equal a
        // hex digest of the loaded payload.
        !item.payloadLoaded && item.kind == PlaybackKind.TTS ->
            "metadata:${item.id}:${item.playableSentenceCount}"
        item.kind == PlaybackKind.TTS -> forTts(
            item.id, item.source, item.sentences, item.speechRuns, item.rawProvenanceRevision
        )
        else -> forAudio(item.id, item.source)
    }

    fun forAudio(id: String, source: String): String = digest(listOf(id, source))

    fun forRawSpeech(rawSource: String, rawSpeechRuns: List<SpeechRun>): String {
        // An empty raw source gives "", and matches never accepts a blank revision.
        if (rawSource.isEmpty()) return ""
        return digest(listOf(rawSource) + rawSpeechRuns.map { run -> "${run.start}:${run.endExclusive}:${run.role}" })
    }

    fun forTts(
        id: String,
        source: String,
        sentences: List<String>,
        speechRuns: List<SpeechRun> = emptyList(),
        rawProvenanceRevision: String = ""
    ): String = digest(
        buildList {
            add(id)
            add(source)
            // Parts are hashed in order, so moving one changes every revision already saved.
            add(rawProvenanceRevision)
            addAll(sentences)
            speechRuns.forEach { run -> add("${run.start}:${run.endExclusive}:${run.role}") }
        }
    )

    /**
     * Blank on either side gives false, so two empty revisions never count as the same content.
     */
    fun matches(saved: String, current: String): Boolean =
        saved.isNotBlank() && current.isNotBlank() && saved == current

    // Each part is length-prefixed (4 bytes, big-endian) before hashing so that part boundaries are unambiguous.
    private fun digest(parts: List<String>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        for (p in parts) {
            val bytes = p.encodeToByteArray()
            // This is the UTF-8 byte count, not the character count.
            val length = bytes.size
            digest.update(
                byteArrayOf(
                    (length ushr 24).toByte(),
                    (length ushr 16).toByte(),
                    (length ushr 8).toByte(),
                    length.toByte()
                )
            )
            digest.update(bytes)
        }
        // Each byte becomes two lowercase hex digits, so the 32-byte SHA-256 result gives 64
        // characters.
        return digest.digest().joinToString(
            separator = "",
            prefix = "",
            postfix = "",
            limit = -1,
            truncated = "",
            transform = { byte -> "%02x".format(byte) }
        )
    }
}
