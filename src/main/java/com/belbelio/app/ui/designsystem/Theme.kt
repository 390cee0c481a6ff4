/*
 * Wraps the app in a Material 3 theme chosen from the theme stored in UserPreferences, and keeps
 * it current while the app runs. The selection is held in Compose state, and a preference listener
 * refreshes it whenever a key in THEME_KEYS changes. From that selection VocaTheme picks a fixed
 * colour scheme for the AMOLED, pitch black and light themes, and builds one from ThemeColors for
 * the rest. It picks the reader highlight pair the same way and provides it through
 * LocalReaderColors. It also paints the system bars to match the scheme, and
 * notificationAccentArgb gives the matching accent as an ARGB int for use outside composition.
 */
package com.belbelio.app.ui.designsystem

import android.app.Activity
import android.content.SharedPreferences

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

import com.belbelio.app.tts.data.prefs.UserPreferences
import com.belbelio.app.tts.data.prefs.VocaTheme

/**
 * Voca Theme Provider.
 *
 * Wraps the app UI in [MaterialTheme] and provides [ReaderColors] through
 * [LocalReaderColors].
 *
 * Supports both built-in themes and user-defined custom color sets.
 */
@Composable
fun VocaTheme(
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // Keyed on the context so recompositions reuse one instance; the listener registered in
    // rememberSelectedTheme is keyed on this same object, so a new instance would unregister the
    // old listener and register a fresh one.
    val prefs = remember(context) { UserPreferences(context) }

    val (vocaTheme, themeColors) = rememberSelectedTheme(prefs)

    val isAmoled = vocaTheme == VocaTheme.AMOLED_DARK
    val isPitchBlack = vocaTheme == VocaTheme.PITCH_BLACK
    val isLight = vocaTheme == VocaTheme.LIGHT

    // Fixed themes are tested first, so DARK_BLUE, DARK_PURPLE, DARK_GREEN and CUSTOM all reach
    // the else branch; for the three fixed themes, themeColors is ignored.
    val colorScheme = when {
        isAmoled -> AmoledColorScheme
        isPitchBlack -> PitchBlackColorScheme
        isLight -> LightColorScheme
        else -> createColorSchemeFromTheme(themeColors)
    }

    // CUSTOM reads its highlight pair straight from prefs rather than from themeColors, while the
    // three DARK_* themes share DefaultReaderColors.
    val readerColors = when {
        isAmoled -> AmoledReaderColors
        isPitchBlack -> PitchBlackReaderColors
        isLight -> LightReaderColors
        vocaTheme == VocaTheme.CUSTOM -> ReaderColors(
            sentenceHighlight = Color(prefs.customSentenceHighlight),
            wordHighlight = Color(prefs.customWordHighlight)
        )
        else -> DefaultReaderColors
    }

    val view = LocalView.current
    // Leave the status/nav bars alone in edit mode (Compose previews).
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bars follow the scheme each
        // time the theme changes; the cast requires the view's context to be the Activity itself.
        SideEffect {
            val window = (view.context as Activity).window
            window.statusBarColor = colorScheme.background.toArgb()
            window.navigationBarColor = colorScheme.background.toArgb()

            // Only the light theme asks for dark bar icons; every other scheme keeps light icons
            // over its dark background.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = isLight
            WindowCompat.getInsetsController(window, view).isAppearanceLightNavigationBars = isLight
        }
    }

    // The reader colours are provided inside MaterialTheme's content so everything under the theme
    // sees both; because LocalReaderColors is static, a new value recomposes the whole subtree.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = {
            CompositionLocalProvider(
                LocalReaderColors provides readerColors,
                content = content
            )
        }
    )
}

/**
 * Returns the stored theme paired with its ThemeColors as Compose state. VocaTheme recomposes when
 * a relevant preference changes, and the listener lives only as long as this call stays in
 * composition with the same prefs.
 */
@Composable
private fun rememberSelectedTheme(prefs: UserPreferences): SelectedTheme {
    // LIGHT and PITCH_BLACK map to the AMOLED_DARK colours, but VocaTheme never builds a scheme
    // from them, because those themes take fixed schemes first.
    fun colorsFor(voca: VocaTheme): ThemeColors =
        when (voca) {
            VocaTheme.AMOLED_DARK -> VocaThemeCustomization.AMOLED_DARK
            VocaTheme.PITCH_BLACK -> VocaThemeCustomization.AMOLED_DARK
            VocaTheme.DARK_BLUE -> VocaThemeCustomization.DARK_BLUE
            VocaTheme.DARK_PURPLE -> VocaThemeCustomization.DARK_PURPLE
            VocaTheme.DARK_GREEN -> VocaThemeCustomization.DARK_GREEN
            VocaTheme.LIGHT -> VocaThemeCustomization.AMOLED_DARK
            // The three custom colours are re-read from prefs on every call, so an edit to any of
            // them is reflected on the next read().
            VocaTheme.CUSTOM -> VocaThemeCustomization.getThemeColors(
                prefs.customBackgroundColor,
                prefs.customTextColor,
                prefs.customAccentColor
            )
        }

    // Builds the theme and its colours together, so the state never holds a theme with another
    // theme's colours.
    fun read(): SelectedTheme {
        val voca = prefs.currentTheme
        return SelectedTheme(voca, colorsFor(voca))
    }

    // mutableStateOf lets the listener's write trigger recomposition; keying remember on prefs
    // resets the state if the preferences object changes.
    val selected = remember(prefs) {
        mutableStateOf(read())
    }

    DisposableEffect(prefs) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key in THEME_KEYS) {
                selected.value = read()
            }
        }
        prefs.registerListener(listener)
        // Unregistering when prefs changes or VocaTheme leaves composition stops the listener from
        // writing into state nobody reads.
        onDispose { prefs.unregisterListener(listener) }
    }

    // Reading .value here during composition is what subscribes VocaTheme to later writes.
    return selected.value
}

/**
 * A change under any key outside this set does not refresh the theme. The highlight keys are
 * listed so edits to them also trigger read(), even though VocaTheme reads those two values from
 * prefs directly.
 */
val THEME_KEYS = setOf(
    "current_theme",
    "custom_bg_color",
    "custom_text_color",
    "custom_accent_color",
    "custom_sentence_highlight",
    "custom_word_highlight"
)

// -- Default dark colour scheme ----------------------------------------------

private val DarkColorScheme = darkColorScheme(
    primary = VocaBlue,
    onPrimary = Color(0xFF001D35),
    primaryContainer = VocaBlueContainer,
    onPrimaryContainer = Color(0xFFD5E9FF),

    secondary = VocaMint,
    onSecondary = Color(0xFF002019),
    secondaryContainer = Color(0xFF0A3029),
    onSecondaryContainer = Color(0xFFB8F5E2),

    tertiary = Color(0xFFFFC86B),
    onTertiary = Color(0xFF2A1800),

    background = Color.Black,
    onBackground = VocaText,

    surface = Color.Black,
    onSurface = VocaText,

    surfaceVariant = VocaSurfaceHigh,
    onSurfaceVariant = VocaTextMuted,

    surfaceContainerLowest = Color.Black,
    surfaceContainerLow = VocaSurfaceRaised,
    surfaceContainer = VocaSurfaceHigh,
    surfaceContainerHigh = Color(0xFF19222C),

    outline = VocaOutline,
    outlineVariant = Color(0xFF202C38),

    error = VocaError,
    onError = Color(0xFF350000)
)

// -- Amber AMOLED colour scheme ----------------------------------------------

val AmoledColorScheme = ColorScheme(
    primary = VocaAmberAccent,
    onPrimary = Color(0xFF201200),
    primaryContainer = Color(0xFF3A2A00),
    onPrimaryContainer = Color(0xFFFFDC00),
    inversePrimary = Color(0xFF6B4A00),

    secondary = VocaAmberAccentSoft,
    onSecondary = Color(0xFF201200),
    secondaryContainer = Color(0xFF2A1E00),
    onSecondaryContainer = Color(0xFFFFDC00),

    tertiary = VocaAmberAccentSoft,
    onTertiary = Color(0xFF201200),
    tertiaryContainer = Color(0xFF332000),
    onTertiaryContainer = Color(0xFFFFCE00),

    background = Color.Black,
    onBackground = VocaAmberText,

    surface = Color.Black,
    onSurface = VocaAmberText,

    surfaceVariant = VocaAmberSurfaceHigh,
    onSurfaceVariant = VocaAmberTextMuted,

    surfaceTint = VocaAmberAccent,
    inverseSurface = Color(0xFFFFD400),
    inverseOnSurface = Color(0xFF201200),

    surfaceBright = Color(0xFF241800),
    surfaceContainerLow = VocaAmberSurfaceRaised,
    surfaceContainer = VocaAmberSurfaceHigh,
    surfaceContainerHigh = VocaAmberSurfaceHigher,
    surfaceContainerHighest = Color(0xFF241800),

    outline = VocaAmberOutline,
    outlineVariant = VocaAmberOutlineVariant,

    error = VocaAmberError,
    onError = Color(0xFF2A0A00),
    errorContainer = Color(0xFF3D1400),
    onErrorContainer = Color(0xFFFFA100),

    scrim = Color.Black,
    surfaceDim = Color.Black,
    surfaceContainerLowest = Color.Black
)

// -- Pitch Black colour scheme ------------------------------------------------

val PitchBlackColorScheme = ColorScheme(
    primary = Color(0xFFFFFFFF),
    onPrimary = Color(0xFF000000),
    primaryContainer = Color(0xFF2E2E2E),
    onPrimaryContainer = Color(0xFFFFFFFF),
    inversePrimary = Color(0xFF6B6B6B),

    secondary = Color(0xFFD6D6D6),
    onSecondary = Color(0xFF000000),
    secondaryContainer = Color(0xFF242424),
    onSecondaryContainer = Color(0xFFFFFFFF),

    tertiary = Color(0xFFBDBDBD),
    onTertiary = Color(0xFF000000),
    tertiaryContainer = Color(0xFF242424),
    onTertiaryContainer = Color(0xFFFFFFFF),

    background = Color.Black,
    onBackground = Color(0xFFFFFFFF),

    surface = Color.Black,
    onSurface = Color(0xFFFFFFFF),

    surfaceVariant = Color(0xFF151515),
    onSurfaceVariant = Color(0xFFBDBDBD),

    surfaceTint = Color(0xFFFFFFFF),
    inverseSurface = Color(0xFFEDEDED),
    inverseOnSurface = Color(0xFF000000),

    surfaceBright = Color(0xFF262626),
    surfaceContainerLow = Color(0xFF0B0B0B),
    surfaceContainer = Color(0xFF151515),
    surfaceContainerHigh = Color(0xFF1D1D1D),
    surfaceContainerHighest = Color(0xFF262626),

    outline = Color(0xFF444444),
    outlineVariant = Color(0xFF2A2A2A),

    error = Color(0xFFBDBDBD),
    onError = Color(0xFF000000),
    errorContainer = Color(0xFF2E2E2E),
    onErrorContainer = Color(0xFFFFFFFF),

    scrim = Color.Black,
    surfaceDim = Color.Black,
    surfaceContainerLowest = Color.Black
)

// -- Light theme colour scheme ------------------------------------------------

val LightColorScheme = lightColorScheme(
    primary = VocaLightAccent,
    onPrimary = Color.White,
    primaryContainer = VocaLightSentenceHighlight,
    onPrimaryContainer = VocaLightText,
    secondary = VocaLightAccentSoft,
    onSecondary = Color.White,
    secondaryContainer = VocaLightSentenceHighlight,
    onSecondaryContainer = VocaLightText,
    tertiary = VocaLightAccentSoft,
    background = Color.White,
    onBackground = VocaLightText,
    surface = Color.White,
    onSurface = VocaLightText,
    surfaceVariant = VocaLightSurface,
    onSurfaceVariant = VocaLightTextMuted,
    surfaceContainerLow = VocaLightSurface,
    surfaceContainer = VocaLightSurface,
    surfaceContainerHigh = VocaLightSurfaceHigh,
    surfaceContainerLowest = Color.White,
    outline = VocaLightOutline,
    outlineVariant = VocaLightOutlineVariant,
    error = VocaLightError,
    onError = Color.White
)

/**
 * Builds a dark colour scheme from the given theme colours.
 */
@Composable
private fun createColorSchemeFromTheme(themeColors: ThemeColors): ColorScheme {
    // Only primary, background, surface, surfaceContainerLowest and the on-background and
    // on-surface text colours come from themeColors; every other role is a fixed dark value shared
    // by all non-fixed themes.
    val accentColor = Color(themeColors.accent)

    return darkColorScheme(
        primary = accentColor,
        onPrimary = Color(0xFF001D35),
        primaryContainer = Color(0xFF102844),
        onPrimaryContainer = Color(0xFFD5E9FF),

        secondary = Color(0xFF6EE7C7),
        onSecondary = Color(0xFF002019),
        secondaryContainer = Color(0xFF0A3029),
        onSecondaryContainer = Color(0xFFB8F5E2),

        tertiary = Color(0xFFFFC86B),
        onTertiary = Color(0xFF2A1800),

        background = Color(themeColors.background),
        onBackground = Color(themeColors.text),

        surface = Color(themeColors.background),
        onSurface = Color(themeColors.text),

        surfaceVariant = Color(0xFF141B24),
        onSurfaceVariant = Color(0xFFAAB7C3),

        surfaceContainerLowest = Color(themeColors.background),
        surfaceContainerLow = Color(0xFF0C1118),
        surfaceContainer = Color(0xFF141B24),
        surfaceContainerHigh = Color(0xFF19222C),

        outline = Color(0xFF334252),
        outlineVariant = Color(0xFF202C38),

        error = Color(0xFFFF8A80),
        onError = Color(0xFF350000)
    )
}

/**
 * Also the default of LocalReaderColors, so composables outside VocaTheme get this pair.
 */
private val DefaultReaderColors = ReaderColors(
    sentenceHighlight = VocaSentenceHighlight,
    wordHighlight = VocaWordHighlight
)

private val AmoledReaderColors = ReaderColors(
    sentenceHighlight = VocaAmberSentenceHighlight,
    wordHighlight = VocaAmberWordHighlight
)

/**
 * Grey-on-black pair matching the monochrome PitchBlackColorScheme.
 */
private val PitchBlackReaderColors = ReaderColors(
    sentenceHighlight = Color(0xFF2E2E2E),
    wordHighlight = Color(0xFF5A5A5A)
)

private val LightReaderColors = ReaderColors(
    sentenceHighlight = VocaLightSentenceHighlight,
    wordHighlight = VocaLightWordHighlight
)

/**
 * CompositionLocal carrying [ReaderColors] for the reader's highlighting.
 */
val LocalReaderColors = staticCompositionLocalOf { DefaultReaderColors }

/**
 * Map a [VocaTheme] to the corresponding notification accent colour (ARGB int).
 */
fun notificationAccentArgb(theme: VocaTheme, customAccent: Long): Int = when (theme) {
    // toInt() keeps the low 32 bits, which for a 0xAARRGGBB Long is the packed ARGB int; for
    // example, 0xFF336699L becomes -13408615, the same bits as 0xFF336699.toInt().
    VocaTheme.DARK_BLUE -> VocaThemeCustomization.DARK_BLUE.accent.toInt()
    VocaTheme.DARK_PURPLE -> VocaThemeCustomization.DARK_PURPLE.accent.toInt()
    VocaTheme.DARK_GREEN -> VocaThemeCustomization.DARK_GREEN.accent.toInt()
    // For every theme except CUSTOM, the value equals the primary colour VocaTheme would use for
    // that theme, so notifications match the in-app accent.
    VocaTheme.AMOLED_DARK -> VocaAmberAccent.toArgb()
    VocaTheme.PITCH_BLACK -> Color.White.toArgb()
    VocaTheme.LIGHT -> VocaLightAccent.toArgb()
    // The caller supplies the custom accent, so this branch does not read preferences itself.
    VocaTheme.CUSTOM -> customAccent.toInt()
}
