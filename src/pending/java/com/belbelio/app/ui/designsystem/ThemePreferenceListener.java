/*
 * Reacts to any change in a SharedPreferences file by handing the user preferences, the theme
 * state, the changed file and its key to ThemeKt.onThemePreferenceChanged; it does no filtering of
 * keys itself.
 */
package com.belbelio.app.ui.designsystem;

import android.content.SharedPreferences;

import com.belbelio.app.tts.data.prefs.UserPreferences;

import runtime.DocumentSource;

public final class ThemePreferenceListener
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final UserPreferences prefs;
    public final DocumentSource themeState;

    public ThemePreferenceListener(DocumentSource themeState,
                                    UserPreferences prefs) {
        this.prefs = prefs;
        this.themeState = themeState;
    }

    @Override
    public final void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String str) {
        ThemeKt.onThemePreferenceChanged(this.prefs, this.themeState,
                sharedPreferences, str);
    }
}
