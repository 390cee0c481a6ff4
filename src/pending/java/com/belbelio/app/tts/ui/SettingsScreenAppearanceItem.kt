/*
 * Adds an "Appearance" entry to a settings list: a theme picker, plus five colour pickers that
 * appear only while the Custom theme is selected. The caller owns every MutableState passed in.
 * Each picker's change goes through a private handler that writes the new value to that state and
 * then saves it to UserPreferences. The pickers also read each other's state: text and accent rows
 * are given the custom background colour, and the two highlight rows are given the custom text
 * colour.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belbelio.app.tts.data.prefs.UserPreferences
import com.belbelio.app.tts.data.prefs.VocaTheme

/**
 * Custom colours are carried as Long values and turned into Color only where one is passed to
 * another picker as its background.
 */
fun LazyListScope.SettingsScreenAppearanceItem(
    currentTheme: MutableState<VocaTheme>,
    preferences: UserPreferences,
    customBackground: MutableState<Long>,
    customText: MutableState<Long>,
    customAccent: MutableState<Long>,
    customSentence: MutableState<Long>,
    customWord: MutableState<Long>,
) = item {
    SettingsSection("Appearance") {
        // Each option pairs a theme with the label shown for it, and the list order is the display
        // order. selectedValue is read from state, so the highlighted option follows the most
        // recent selection.
        SettingsChoice(
            title = "Theme",
            options = listOf(
                VocaTheme.AMOLED_DARK to "Amber",
                VocaTheme.PITCH_BLACK to "Pitch Black",
                VocaTheme.DARK_BLUE to "Blue",
                VocaTheme.DARK_PURPLE to "Purple",
                VocaTheme.DARK_GREEN to "Green",
                VocaTheme.LIGHT to "Light",
                VocaTheme.CUSTOM to "Custom",
            ),
            selectedValue = currentTheme.value,
            onValueSelected = { onThemeSelected(preferences, currentTheme, it) },
            subtitle = "Both AMOLED themes leave the background fully off. Amber lights no blue subpixel ANYWHERE in the app - every colour it uses has a zero blue channel, which is what maximum night light leaves. Pitch Black is the same black with plain white text. Custom lets you set every colour yourself.",
        )

        // Nothing here clears the custom colours when another theme is chosen, so switching back
        // to Custom shows the colours chosen earlier.
        if (currentTheme.value == VocaTheme.CUSTOM) {
            Column(modifier = Modifier.padding(start = 8.dp, top = 4.dp)) {
                // The empty content lambda makes this row a heading and explanation only, with no
                // control of its own.
                SettingsRow(
                    label = "Colours",
                    subtitle = "Each is checked for contrast against the colour it is read on: text against the background, highlights against the text that sits on top of them.",
                ) {}

                // Background has no background argument because it is the base colour that the
                // text and accent rows below are given.
                ColorPickerRow(
                    label = "Background",
                    currentColor = customBackground.value,
                    onColorChange = { onCustomBackgroundColor(preferences, customBackground, it) },
                )
                // Text and accent rows read customBackground.value, so changing the background
                // recomposes them with the new colour.
                ColorPickerRow(
                    label = "Text",
                    currentColor = customText.value,
                    onColorChange = { onCustomTextColor(preferences, customText, it) },
                    background = Color(customBackground.value),
                )
                ColorPickerRow(
                    label = "Accent",
                    currentColor = customAccent.value,
                    onColorChange = { onCustomAccentColor(preferences, customAccent, it) },
                    background = Color(customBackground.value),
                )
                // Highlights are given the text colour rather than the background, since the
                // subtitle above describes text sitting on top of them.
                ColorPickerRow(
                    label = "Sentence highlight",
                    currentColor = customSentence.value,
                    onColorChange = { onCustomSentenceHighlightColor(preferences, customSentence, it) },
                    background = Color(customText.value),
                )
                ColorPickerRow(
                    label = "Word highlight",
                    currentColor = customWord.value,
                    onColorChange = { onCustomWordHighlightColor(preferences, customWord, it) },
                    background = Color(customText.value),
                )
            }
        }
    }
}

/**
 * Each handler sets the in-memory state first, so the screen recomposes at once, and then writes
 * the same value to preferences, leaving both holding the same value.
 */
private fun onThemeSelected(preferences: UserPreferences, currentTheme: MutableState<VocaTheme>, it: VocaTheme) {
    currentTheme.value = it
    preferences.currentTheme = it
}

private fun onCustomTextColor(preferences: UserPreferences, customText: MutableState<Long>, it: Long) {
    customText.value = it
    preferences.customTextColor = it
}

private fun onCustomBackgroundColor(preferences: UserPreferences, customBackground: MutableState<Long>, it: Long) {
    customBackground.value = it
    preferences.customBackgroundColor = it
}

private fun onCustomAccentColor(preferences: UserPreferences, customAccent: MutableState<Long>, it: Long) {
    customAccent.value = it
    preferences.customAccentColor = it
}

private fun onCustomSentenceHighlightColor(preferences: UserPreferences, customSentence: MutableState<Long>, it: Long) {
    customSentence.value = it
    preferences.customSentenceHighlight = it
}

private fun onCustomWordHighlightColor(preferences: UserPreferences, customWord: MutableState<Long>, it: Long) {
    customWord.value = it
    preferences.customWordHighlight = it
}
