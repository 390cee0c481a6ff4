/*
 * Persists Nostr Markdown sealed by a PayloadCipher, one file per event, and reads it back after
 * format, file-type and size checks. put returns the reference that is later passed to read and
 * retain. retain deletes every other regular file in the directory, including leftover temporary
 * files.
 */
package com.belbelio.app.data.reader

import com.belbelio.app.data.security.PayloadCipher
import com.belbelio.app.data.security.openStored
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.regex.Pattern

/** Stores sealed Nostr Markdown in files named by the SHA-256 digest of the event id. */
class NostrContentStore(
    filesDir: File,
    private val cipher: PayloadCipher = PayloadCipher.forDevice(),
) {
    companion object {
        const val MAX_CONTENT_BYTES = 4 * 1024 * 1024
        const val SEAL_OVERHEAD_BYTES = 64
    }

    private val root = File(filesDir, "nostr_subscription_content_v1")

    /**
     * Writes to a temporary file, syncs it to disk, then atomically moves it over any earlier
     * copy, so a reader sees either the old sealed note or the new one.
     */
    fun put(eventId: String, markdown: String): String {
        require(Pattern.compile("[0-9a-f]{64}").matcher(eventId).matches()) {
            "Invalid Nostr event id."
        }
        require(markdown.toByteArray(StandardCharsets.UTF_8).size <= MAX_CONTENT_BYTES) {
            "Nostr note is too large."
        }
        val sealed = cipher.seal(markdown)
        check(root.exists() || root.mkdirs()) { "Could not create subscription storage." }
        val reference = eventId.digest()
        val out = file(reference)
        val temp = File(root, ".$reference.tmp")
        FileOutputStream(temp).use {
            it.write(sealed)
            it.flush()
            it.fd.sync()
        }
        Files.move(
            temp.toPath(), out.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
        )
        return reference
    }

    fun read(ref: String): String? {
        if (!Pattern.compile("[0-9a-f]{64}").matcher(ref).matches()) return null
        val file = file(ref)
        // Refuses symbolic links and directories without following links.
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) return null
        val length = file.length()
        // Allows the content limit plus the seal overhead; larger files are refused before being
        // read into memory.
        if (length !in 0..(MAX_CONTENT_BYTES + SEAL_OVERHEAD_BYTES).toLong()) return null
        // Passes on a null from openStored; otherwise the result is cut to MAX_CONTENT_BYTES
        // characters.
        return cipher.openStored(file.readBytes())?.take(MAX_CONTENT_BYTES)
    }

    fun retain(refs: Set<String>) {
        // Stored files are named by reference plus .md, so the names are rebuilt before comparing.
        val allowed = refs.mapTo(mutableSetOf()) { "$it.md" }
        root.listFiles()?.forEach { file ->
            if (file.isFile && !Files.isSymbolicLink(file.toPath()) && file.name !in allowed) {
                file.delete()
            }
        }
    }

    private fun file(contentRef: String) = File(root, "$contentRef.md")
    private fun String.digest() = MessageDigest.getInstance("SHA-256")
        .digest(toByteArray(StandardCharsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
