/*
 * Keeps each queue item's content as encrypted files on disk, with one directory for each kind of
 * payload: source text, sentence list, raw source, speech-run sidecars for source and raw source,
 * reader source, and a manifest. Each item id is hashed with SHA-256 into a file name, every write
 * is sealed by PayloadCipher through writeAtomic, and every read opens through the same cipher,
 * returning "" when the file is absent. Speech-run sidecars record a digest of the text they
 * index, so reading them against different text yields an empty list. The manifest gates the TTS
 * payload: beginTtsPayloadWrite stores "incomplete", which makes hasTtsPayload false until
 * commitTtsPayload stores a 64-hex revision.
 */
package com.belbelio.app.playback

import android.content.Context
import com.belbelio.app.data.security.PayloadCipher
import com.belbelio.app.data.security.openStored
import com.belbelio.app.domain.importing.SpeechRun
import com.belbelio.app.domain.importing.validatedSpeechRuns
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class QueueContentStore(
    filesDir: File,
    private val cipher: PayloadCipher = PayloadCipher.forDevice(),
) {
    /**
     * Uses the app's files directory and the default device cipher.
     */
    constructor(context: Context) : this(context.filesDir)

    private val json = Json {
        ignoreUnknownKeys = true
    }
    /**
     * Directories are created when the store is built, and the mkdirs result is not checked.
     */
    private val sourceDir = File(filesDir, "queue_source").apply { mkdirs() }
    private val sentenceDir = File(filesDir, "queue_sentences").apply { mkdirs() }
    private val rawDir = File(filesDir, "queue_raw").apply { mkdirs() }
    private val roleDir = File(filesDir, "queue_roles").apply { mkdirs() }
    private val rawRoleDir = File(filesDir, "queue_raw_roles").apply { mkdirs() }
    private val readerDir = File(filesDir, "queue_reader").apply { mkdirs() }
    private val manifestDir = File(filesDir, "queue_manifest").apply { mkdirs() }

    /**
     * "incomplete" never matches COMMITTED_REVISION, so once a manifest exists hasTtsPayload and
     * payloadRevisionAccepts return false for this id until commitTtsPayload runs.
     */
    fun beginTtsPayloadWrite(id: String) {
        writeAtomic(manifestFile(id), INCOMPLETE_GENERATION)
    }

    fun clearRawProjection(id: String) {
        rawFile(id).removeWithTemp()
        rawRoleFile(id).removeWithTemp()
    }

    fun clearReaderSource(id: String) {
        readerFile(id).removeWithTemp()
    }

    fun commitTtsPayload(id: String, contentRevision: String) {
        // Only 64 lowercase hex characters, the shape of a contentId result, can be committed;
        // anything else throws IllegalArgumentException.
        require(COMMITTED_REVISION.matches(contentRevision))
        writeAtomic(manifestFile(id), contentRevision)
    }

    /**
     * Each file and its .tmp sibling are removed; File.delete on a missing file returns false and
     * is ignored.
     */
    fun delete(id: String) {
        sourceFile(id).removeWithTemp()
        sentenceFile(id).removeWithTemp()
        rawFile(id).removeWithTemp()
        roleFile(id).removeWithTemp()
        rawRoleFile(id).removeWithTemp()
        readerFile(id).removeWithTemp()
        manifestFile(id).removeWithTemp()
    }

    /**
     * Presence is checked with isFile only, so the payload files are not decrypted here.
     */
    fun hasTtsPayload(id: String): Boolean {
        val payloadPresent = sourceFile(id).isFile && sentenceFile(id).isFile
        if (!payloadPresent) return false
        val manifest = manifestFile(id)
        // Without a manifest the stored payload is taken as complete.
        if (!manifest.isFile) return true
        // A manifest that holds no committed revision marks an unfinished write.
        return COMMITTED_REVISION.matches(readPayload(manifest))
    }

    fun payloadRevisionAccepts(id: String, contentRevision: String): Boolean {
        val manifest = manifestFile(id)
        // With no manifest any revision is accepted; with "incomplete" stored, every revision is
        // refused.
        if (!manifest.isFile) return true
        val committedRevision = readPayload(manifest)
        return COMMITTED_REVISION.matches(committedRevision) && committedRevision == contentRevision
    }

    fun writeSource(id: String, content: String) {
        QueueContentLimits.requireSource(content)
        writeAtomic(sourceFile(id), content)
    }

    fun readSource(id: String): String = readPayload(sourceFile(id))

    fun readRawSource(id: String): String = readPayload(rawFile(id))

    fun writeRawSource(id: String, content: String) {
        QueueContentLimits.requireSource(content)
        writeAtomic(rawFile(id), content)
    }

    fun readRawProvenanceRevision(id: String): String {
        val source = readRawSource(id)
        // A missing raw file reads as "", and the revision is then "" instead of a computed one.
        if (source.isEmpty()) return ""
        return ContentRevision.forRawSpeech(source, readRawSpeechRuns(id, source))
    }

    fun readRawSpeechRuns(id: String, rawSource: String): List<SpeechRun> {
        val raw = readPayload(rawRoleFile(id))
        if (raw.isEmpty()) return emptyList()
        // Malformed JSON yields an empty list instead of an exception.
        val sidecar = runCatching {
            json.decodeFromString(SpeechRunSidecar.serializer(), raw)
        }.getOrElse {
            return emptyList()
        }
        // Runs saved for other text are dropped; for example, if the raw source is rewritten after
        // its runs were saved, the stored digest no longer matches.
        if (sidecar.sourceDigest != contentDigest(rawSource)) return emptyList()
        return validatedSpeechRuns(rawSource, sidecar.runs)
    }

    fun writeRawSpeechRuns(id: String, rawSource: String, runs: List<SpeechRun>) {
        // Runs are checked against the text both here before storing and again on read.
        val sanitized = validatedSpeechRuns(rawSource, runs)
        writeAtomic(
            rawRoleFile(id),
            json.encodeToString(
                SpeechRunSidecar.serializer(),
                SpeechRunSidecar(contentDigest(rawSource), sanitized),
            ),
        )
    }

    fun readReaderSource(id: String): StoredReaderSource? {
        val raw = readPayload(readerFile(id))
        if (raw.isEmpty()) return null
        val sidecar = runCatching {
            json.decodeFromString(ReaderSourceSidecar.serializer(), raw)
        }.getOrElse {
            return null
        }
        // A blank stored source is treated the same as no reader source.
        if (sidecar.source.isBlank()) return null
        return StoredReaderSource(sidecar.kind, sidecar.source)
    }

    fun writeReaderSource(id: String, kind: String, source: String) {
        QueueContentLimits.requireSource(source)
        writeAtomic(
            readerFile(id),
            json.encodeToString(ReaderSourceSidecar.serializer(), ReaderSourceSidecar(kind, source)),
        )
    }

    fun readSpeechRuns(id: String, source: String): List<SpeechRun> {
        val raw = readPayload(roleFile(id))
        if (raw.isEmpty()) return emptyList()
        val sidecar = runCatching {
            json.decodeFromString(SpeechRunSidecar.serializer(), raw)
        }.getOrElse {
            return emptyList()
        }
        if (sidecar.sourceDigest != contentDigest(source)) return emptyList()
        return validatedSpeechRuns(source, sidecar.runs)
    }

    fun writeSpeechRuns(id: String, source: String, runs: List<SpeechRun>) {
        val sanitized = validatedSpeechRuns(source, runs)
        writeAtomic(
            roleFile(id),
            json.encodeToString(
                SpeechRunSidecar.serializer(),
                SpeechRunSidecar(contentDigest(source), sanitized),
            ),
        )
    }

    fun readSentences(id: String): List<String> {
        val raw = readPayload(sentenceFile(id))
        if (raw.isEmpty()) return emptyList()
        // Undecodable sentence JSON falls back to an empty list.
        return runCatching {
            json.decodeFromString(ListSerializer(String.serializer()), raw)
        }.getOrDefault(emptyList())
    }

    fun writeSentences(id: String, sentences: List<String>) {
        QueueContentLimits.requireSentences(sentences)
        writeAtomic(sentenceFile(id), json.encodeToString(ListSerializer(String.serializer()), sentences))
    }

    fun prune(retainedIds: Set<String>) {
        // Ids are hashed the same way as file names; a blank id in the set makes opaqueName throw.
        val retained = retainedIds.mapTo(mutableSetOf(), ::opaqueName)
        pruneSweep(retained, sourceDir)
        pruneSweep(retained, sentenceDir)
        pruneSweep(retained, rawDir)
        pruneSweep(retained, roleDir)
        pruneSweep(retained, rawRoleDir)
        pruneSweep(retained, readerDir)
        pruneSweep(retained, manifestDir)
    }

    private fun pruneSweep(retainedNames: Set<String>, directory: File) {
        directory.listFiles()?.forEach { file ->
            // Strip the stored suffixes to get back the opaque name.
            val name = file.name.removeSuffix(".txt")
                .removeSuffix(".json")
                .removeSuffix(".tmp")
            // Leftover .tmp files of retained items survive, since their stripped names also
            // match.
            if (name !in retainedNames) file.delete()
        }
    }

    private fun sourceFile(id: String) = File(sourceDir, "${opaqueName(id)}.txt")
    private fun sentenceFile(id: String) = File(sentenceDir, "${opaqueName(id)}.json")
    private fun rawFile(id: String) = File(rawDir, "${opaqueName(id)}.txt")
    private fun roleFile(id: String) = File(roleDir, "${opaqueName(id)}.json")
    private fun rawRoleFile(id: String) = File(rawRoleDir, "${opaqueName(id)}.json")
    private fun readerFile(id: String) = File(readerDir, "${opaqueName(id)}.json")
    private fun manifestFile(id: String) = File(manifestDir, "${opaqueName(id)}.txt")

    /**
     * The same id always maps to the same 64-character name, and the id itself never appears on
     * disk.
     */
    private fun opaqueName(id: String): String {
        require(id.isNotBlank()) { "Queue item id cannot be blank." }
        return contentDigest(id)
    }
    private fun contentDigest(content: String): String = Companion.contentId(content)
    private fun readPayload(file: File): String {
        if (!file.isFile) return ""
        // A null result from openStored is read as "", so such a file looks the same as a missing
        // one.
        return cipher.openStored(file.readBytes()).orEmpty()
    }
    private fun File.removeWithTemp() {
        delete()
        // The temp name is built as in writeAtomic, so "abc.json" also clears "abc.tmp".
        File(parentFile, "$nameWithoutExtension.tmp").delete()
    }

    /**
     * The content is sealed once and written to "<name>.tmp", then renamed over the target; if
     * renameTo returns false, the same ciphertext is written straight to the target and the temp
     * file is removed.
     */
    private fun writeAtomic(target: File, content: String) {
        val temporary = File(target.parentFile, "${target.nameWithoutExtension}.tmp")
        val temporaryCiphertext = cipher.seal(content)
        temporary.writeBytes(temporaryCiphertext)
        if (!temporary.renameTo(target)) {
            target.writeBytes(temporaryCiphertext)
            temporary.delete()
        }
    }

    /**
     * sourceDigest is contentId of the text whose positions the runs refer to.
     */
    @Serializable
    data class SpeechRunSidecar(
        val sourceDigest: String,
        val runs: List<SpeechRun>,
    )

    /**
     * kind is stored as given, with no check on its value.
     */
    @Serializable
    data class ReaderSourceSidecar(
        val kind: String,
        val source: String,
    )

    companion object {
        private const val INCOMPLETE_GENERATION = "incomplete"
        /**
         * 64 characters is the length of a contentId result: 32 SHA-256 bytes at two hex digits
         * each.
         */
        private val COMMITTED_REVISION = Regex("[0-9a-f]{64}")

        @Throws(NoSuchAlgorithmException::class)
        fun contentId(text: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(text.toByteArray(Charsets.UTF_8))
            return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
        }
    }
}
