/*
 * Decides which import format a file belongs to, checking the file-name extension first and the
 * MIME type only when the extension is not recognised.
 */
package com.belbelio.app.domain.importing

enum class ImportedSourceType {
    PDF,
    MARKDOWN,
    HTML,
    PLAIN_TEXT,
    UNSUPPORTED;

    companion object {
        private val markdownSignal = Regex(
            pattern = """(?m)^(#{1,6}\s+|\s*[-*+]\s+|\s*\d+[.)]\s+|>\s+|```)|\[[^]]+]\([^)]+\)|\*\*[^*]+\*\*""",
        )

        fun detect(fileName: String?, mimeType: String?): ImportedSourceType {
            // A name without a dot gives an empty extension and falls through to the MIME check;
            // "Notes.MD" gives "md".
            val extension = fileName.orEmpty().substringAfterLast('.', missingDelimiterValue = "").lowercase()
            when (extension) {
                "pdf" -> return PDF
                "md", "markdown", "mkd", "mdown" -> return MARKDOWN
                "html", "htm" -> return HTML
                "txt", "text" -> return PLAIN_TEXT
            }
            return when (val mime = mimeType.orEmpty().substringBefore(';').trim().lowercase()) {
                "application/pdf" -> PDF
                "text/markdown", "text/x-markdown" -> MARKDOWN
                "text/html", "application/xhtml+xml" -> HTML
                "text/plain" -> PLAIN_TEXT
                else -> if (mime.startsWith("text/")) PLAIN_TEXT else UNSUPPORTED
            }
        }

        /**
         * Scans only the first 64,000 characters.
         */
        fun looksLikeMarkdown(source: String): Boolean =
            markdownSignal.containsMatchIn(source.take(64_000))
    }
}
