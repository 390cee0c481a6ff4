/*
 * Stores each bookmark's text as one sealed file under a root directory, named by the SHA-256 hex
 * of the bookmark id. Writes go through a .tmp sibling and then a rename, and reads drop any text
 * longer than MAX_CONTENT_CHARS.
 */
package com.belbelio.app.data.repository

import com.belbelio.app.data.security.PayloadCipher
import com.belbelio.app.data.security.openStored
import java.io.File
import java.security.MessageDigest

internal class BookmarkContentFiles(
    private val root: File,
    private val cipher: PayloadCipher = PayloadCipher.forDevice(),
) {
    init {
        root.mkdirs()
    }

    fun clear() {
        root.listFiles()?.forEach { it.delete() }
    }

    fun delete(id: String) {
        file(id).delete()
        File(root, "${file(id).name}.tmp").delete()
    }

    fun read(id: String): String? =
        file(id)
            .takeIf(File::isFile)
            ?.readBytes()
            ?.let { cipher.openStored(it) }
            ?.takeIf { it.length <= MAX_CONTENT_CHARS }

    fun write(id: String, content: String) {
        require(content.length <= MAX_CONTENT_CHARS) {
            "Bookmarked text is too large."
        }
        val destination = file(id)
        val temporary = File(root, "${destination.name}.tmp")
        val sealed = cipher.seal(content)
        temporary.writeBytes(sealed)
        // If the rename fails, the sealed bytes are written straight to the destination and the
        // leftover temporary file is removed.
        if (!temporary.renameTo(destination)) {
            destination.writeBytes(sealed)
            temporary.delete()
        }
    }

    internal fun file(id: String): File {
        require(id.isNotBlank())
        // A 32-byte digest becomes 64 hex characters, so any id, whatever characters it holds,
        // maps to a fixed-length name of the form <64 hex>.txt.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(id.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return File(root, "$digest.txt")
    }

    companion object {
        /**
         * 20 * 1024 * 1024 = 20,971,520, counted as String length.
         */
        const val MAX_CONTENT_CHARS = 20 * 1024 * 1024
    }
}
