package com.belbelio.app.ui.designsystem

/**
 * Preset palettes. Colors are 0xAARRGGBB values held as Long, and every preset uses alpha 0xFF, so
 * each is fully opaque.
 */
object VocaThemeCustomization {
    
    val AMOLED_DARK = ThemeColors(
        background = 0xFF000000L, // Pure black
        text = 0xFFFFFFFFL,       // Pure white
        accent = 0xFF8EC5FFL      // Light blue accent
    )
    
    val DARK_BLUE = ThemeColors(
        background = 0xFF0A1628L, // Dark navy blue
        text = 0xFFF0F4F8L,       // Light blue-white
        accent = 0xFF7BBFFFL      // Light blue accent
    )
    
    val DARK_PURPLE = ThemeColors(
        background = 0xFF1A0A28L, // Dark purple
        text = 0xFFF0F0FFL,       // Light purple-white
        accent = 0xFFBB7FFFL      // Purple accent
    )
    
    val DARK_GREEN = ThemeColors(
        background = 0xFF0A2810L, // Dark green
        text = 0xFFF0FFF0L,       // Light green-white
        accent = 0xFF7FFF9FL      // Light green accent
    )
    
    // Builds a custom theme from the given colors
    fun getThemeColors(
        background: Long,
        text: Long,
        accent: Long
    ): ThemeColors {
        // Values pass through unchanged, so the caller must supply the alpha byte as well.
        return ThemeColors(
            background = background,
            text = text,
            accent = accent
        )
    }
}
