/*
 * Reader themes, saved by constant name; renaming one resets saved choices to AMOLED_DARK.
 */
package com.belbelio.app.tts.data.prefs

enum class VocaTheme {
    // プリセットテーマ
    AMOLED_DARK,
    PITCH_BLACK,
    DARK_BLUE,
    DARK_PURPLE,
    DARK_GREEN,
    LIGHT,
    // カスタムテーマ
    CUSTOM
}
