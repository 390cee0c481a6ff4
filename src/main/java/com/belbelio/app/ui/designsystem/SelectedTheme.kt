/*
 * Pairs a chosen VocaTheme with the ThemeColors used for it.
 */
package com.belbelio.app.ui.designsystem

import com.belbelio.app.tts.data.prefs.VocaTheme

internal data class SelectedTheme(
    val theme: VocaTheme,
    val colors: ThemeColors,
)
