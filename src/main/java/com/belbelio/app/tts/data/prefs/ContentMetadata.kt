/*
 * Descriptive fields for a content item; contentType is required, and every other field defaults
 * to null.
 */
package com.belbelio.app.tts.data.prefs

data class ContentMetadata(
    val title: String? = null,
    val contentType: ContentType,
    val url: String? = null,
    val textPreview: String? = null,
    val fileName: String? = null,
    val fileSize: Long? = null,
    val contentHash: String? = null,
)
