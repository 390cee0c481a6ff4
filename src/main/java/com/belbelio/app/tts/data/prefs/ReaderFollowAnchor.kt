/*
 * Enumerates two anchor choices, TOP and CENTRE, with no behaviour attached.
 */
package com.belbelio.app.tts.data.prefs

enum class ReaderFollowAnchor {
    TOP,
    CENTRE
}
