/*
 * Enumerates the content kinds a metadata record can carry, with an UNKNOWN fallback.
 */
package com.belbelio.app.tts.data.prefs

enum class ContentType {
    PDF,
    WEBSITE,
    SHARED_TEXT,
    UNKNOWN
}
