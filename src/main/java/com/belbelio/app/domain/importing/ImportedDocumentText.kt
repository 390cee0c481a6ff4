package com.belbelio.app.domain.importing

import java.io.ByteArrayInputStream
import org.jsoup.Jsoup

/** Decodes the bytes of imported documents into text. */
object ImportedDocumentText {
    /** Decodes text, honouring a UTF-8 or UTF-16 byte order mark and defaulting to UTF-8. */
    fun plain(bytes: ByteArray): String = when {
        bytes.startsWith(0xEF, 0xBB, 0xBF) -> bytes.copyOfRange(3, bytes.size).toString(Charsets.UTF_8)
        bytes.startsWith(0xFE, 0xFF) -> bytes.copyOfRange(2, bytes.size).toString(Charsets.UTF_16BE)
        bytes.startsWith(0xFF, 0xFE) -> bytes.copyOfRange(2, bytes.size).toString(Charsets.UTF_16LE)
        else -> bytes.toString(Charsets.UTF_8).removePrefix("")
    }

    /** The visible text of an HTML document. */
    fun html(bytes: ByteArray): String =
        Jsoup.parse(ByteArrayInputStream(bytes), null, "").text().trim()

    private fun ByteArray.startsWith(vararg prefix: Int): Boolean =
        size >= prefix.size && prefix.indices.all { (this[it].toInt() and 0xff) == prefix[it] }
}
