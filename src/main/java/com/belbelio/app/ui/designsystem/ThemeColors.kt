package com.belbelio.app.ui.designsystem

/** Per-theme colors stored as raw Long values. */
data class ThemeColors(
    val background: Long,
    val text: Long,
    val accent: Long,
)
