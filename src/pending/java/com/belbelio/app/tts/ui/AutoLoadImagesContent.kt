/*
 * Renders the settings switch that turns automatic image loading on or off. A toggle goes through
 * onAutoLoadImagesChanged, which updates the caller's MutableState and then saves the same value
 * in UserPreferences.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.belbelio.app.tts.data.prefs.UserPreferences

/**
 * Section content with the switch for loading a document's images automatically.
 */
@Composable
internal fun ColumnScope.autoLoadImagesContent(
    autoLoadImagesDelegate: MutableState<Boolean>,
    preferences: UserPreferences,
) {
    val autoLoadImages by autoLoadImagesDelegate
    SettingsSwitch(
        checked = autoLoadImages,
        title = "Load images automatically",
        description = "Fetch a document's images from the network as soon as it opens. " +
            "When off, each image shows a Load button instead and nothing is fetched until " +
            "you ask.",
        onCheckedChange = { enabled ->
            onAutoLoadImagesChanged(
                preferences = preferences,
                autoLoadImagesDelegate = autoLoadImagesDelegate,
                autoLoadImages = enabled,
            )
        },
    )
}

private fun onAutoLoadImagesChanged(
    preferences: UserPreferences,
    autoLoadImagesDelegate: MutableState<Boolean>,
    autoLoadImages: Boolean,
) {
    // The state is set first, so the switch recomposes with the new position, and then the choice
    // is stored.
    autoLoadImagesDelegate.value = autoLoadImages
    preferences.setAutoLoadImagesEnabled(autoLoadImages)
}
