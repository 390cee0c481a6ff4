/*
 * Lists the three font choices that toComposeFontFamily converts to Compose families.
 */
package com.belbelio.app.tts.data.prefs

enum class FontFamily {
    SYSTEM,
    SERIF,
    MONOSPACE
}
