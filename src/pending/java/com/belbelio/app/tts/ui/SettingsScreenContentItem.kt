package com.belbelio.app.tts.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.belbelio.app.tts.data.prefs.UserPreferences

// Each settings section is added to the settings list as its own lazy item.

fun LazyListScope.SettingsScreenContentItem(
    autoLoadImages: MutableState<Boolean>,
    preferences: UserPreferences,
) {
    // The whole section is a single lazy item, so its options are laid out together rather than as
    // separate list rows.
    item {
        SettingsSection("Content") {
            SettingsContentOptions(autoLoadImages, preferences)
        }
    }
}
