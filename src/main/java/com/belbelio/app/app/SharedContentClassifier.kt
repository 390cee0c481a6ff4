package com.belbelio.app.app

import com.belbelio.app.domain.reader.NostrCodec
import com.belbelio.app.domain.reader.NostrReference

internal object SharedContentClassifier {
    private val explicitWebUrl = Regex("^https?://\\S+$", RegexOption.IGNORE_CASE)
    private val wwwWebUrl = Regex("^www\\.[^\\s.]+\\.[^\\s]+$", RegexOption.IGNORE_CASE)

    fun isNostrReference(value: String): Boolean = nostrReference(value) != null

    fun isWebScheme(scheme: String?): Boolean =
        scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)

    fun isWebUrl(value: String): Boolean {
        val text = value.trim()
        return explicitWebUrl.matches(text) || wwwWebUrl.matches(text)
    }

    fun normalizeWebUrl(value: String): String {
        val text = value.trim()
        return when {
            text.startsWith("www.", ignoreCase = true) -> "https://$text"
            text.startsWith("http://", ignoreCase = true) -> "https://" + text.substringAfter("://")
            else -> text
        }
    }

    fun nostrReference(value: String): NostrReference? {
        val text = value.trim()
        // Inner whitespace rejects the value, so a reference inside a sentence yields null.
        if (text.isEmpty() || text.any(Char::isWhitespace)) return null
        return NostrCodec.findReference(text)
    }

    /** Whether a shared stream should be opened as a document rather than
     * imported as text: true for a missing MIME type, PDF,
     * `application/octet-stream` and any `text/` type. */
    fun shouldPreferDocumentStream(hasStream: Boolean, mimeType: String?): Boolean {
        if (!hasStream) return false
        // A null or blank MIME type becomes empty and so counts as a document stream.
        val normalized = mimeType?.trim()?.lowercase().orEmpty()
        return normalized.isEmpty() ||
            normalized == "application/pdf" ||
            normalized == "application/octet-stream" ||
            normalized.startsWith("text/")
    }
}
