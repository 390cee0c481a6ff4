package com.belbelio.app.ui.designsystem

/**
 * Preset palettes. Colors are 0xAARRGGBB values held as Long, and every preset uses alpha 0xFF, so
 * each is fully opaque.
 */
object VocaThemeCustomization {
    
    val AMOLED_DARK = ThemeColors(
        backgroundColor = 0xFF000000L, // Pure black
        textColor = 0xFFFFFFFFL,       // Pure white
        accentColor = 0xFF8EC5FFL      // Light blue accent
    )
    
    val DARK_BLUE = ThemeColors(
        backgroundColor = 0xFF0A1628L, // Dark navy blue
        textColor = 0xFFF0F4F8L,       // Light blue-white
        accentColor = 0xFF7BBFFFL      // Light blue accent
    )
    
    val DARK_PURPLE = ThemeColors(
        backgroundColor = 0xFF1A0A28L, // Dark purple
        textColor = 0xFFF0F0FFL,       // Light purple-white
        accentColor = 0xFFBB7FFFL      // Purple accent
    )
    
    val DARK_GREEN = ThemeColors(
        backgroundColor = 0xFF0A2810L, // Dark green
        textColor = 0xFFF0FFF0L,       // Light green-white
        accentColor = 0xFF7FFF9FL      // Light green accent
    )
    
    // Builds a custom theme from the given colors
    fun getThemeColors(
        background: Long,
        text: Long,
        accent: Long
    ): ThemeColors {
        // Values pass through unchanged, so the caller must supply the alpha byte as well.
        return ThemeColors(
            backgroundColor = background,
            textColor = text,
            accentColor = accent
        )
    }
}
