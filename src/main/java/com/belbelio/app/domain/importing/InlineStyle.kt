/*
 * Formatting kinds an inline span can carry, as its primary or nested style.
 */
package com.belbelio.app.domain.importing

enum class InlineStyle {
    PLAIN,
    STRONG,
    EMPHASIS,
    STRONG_EMPHASIS,
    CODE,
    LINK,
    IMAGE,
}
