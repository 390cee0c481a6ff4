/*
 * Checks that VocaTheme takes its colours from UserPreferences. A custom theme copies the stored
 * background and accent into the Material colour scheme and the sentence highlight into
 * LocalReaderColors; a fixed theme keeps its own scheme. composeTexts is used only to run one
 * composition, and the texts it returns are ignored. The preferences are written before
 * composition, since the theme reads them when it composes.
 */
package com.belbelio.app.ui.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.belbelio.app.tts.data.prefs.UserPreferences
import com.belbelio.app.tts.data.prefs.VocaTheme
import com.belbelio.app.tts.ui.composeTexts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
    @Test
    fun customThemeTakesItsColoursFromPreferences() {
        val prefs = UserPreferences(ApplicationProvider.getApplicationContext())
        prefs.currentTheme = VocaTheme.CUSTOM
        // Colours are stored as ARGB in Longs; the 0xFF alpha makes each one opaque.
        prefs.customBackgroundColor = 0xFF102030L
        prefs.customTextColor = 0xFFEEEEEEL
        prefs.customAccentColor = 0xFF00AA55L
        prefs.customSentenceHighlight = 0xFF332211L
        var background = Color.Unspecified
        var primary = Color.Unspecified
        var reader: ReaderColors? = null
        composeTexts {
            VocaTheme {
                background = MaterialTheme.colorScheme.background
                primary = MaterialTheme.colorScheme.primary
                reader = LocalReaderColors.current
            }
        }
        // Accent maps to the scheme's primary colour, and the sentence highlight goes to the
        // reader colours rather than the Material scheme.
        assertEquals(Color(0xFF102030), background)
        assertEquals(Color(0xFF00AA55), primary)
        assertEquals(Color(0xFF332211), reader?.sentenceHighlight)
    }

    @Test
    fun fixedThemesIgnoreTheCustomColours() {
        val prefs = UserPreferences(ApplicationProvider.getApplicationContext())
        prefs.currentTheme = VocaTheme.LIGHT
        // A custom background is stored here too, so the test shows that LIGHT does not read it.
        prefs.customBackgroundColor = 0xFF102030L
        var background = Color.Unspecified
        composeTexts { VocaTheme { background = MaterialTheme.colorScheme.background } }
        // The expected value is the LIGHT scheme's own background, not the stored custom colour.
        assertEquals(LightColorScheme.background, background)
    }
}
