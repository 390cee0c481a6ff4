/*
 * Enumerates five fixed content-source constants that callers can switch on.
 */
package com.belbelio.app.tts.ui

enum class ContentSource {
    FULL_TEXT_TTS,
    DOCUMENT_PAGINATED,
    MP3_ASSOCIATED_TEXT,
    USER_INPUT,
    NONE,
}
