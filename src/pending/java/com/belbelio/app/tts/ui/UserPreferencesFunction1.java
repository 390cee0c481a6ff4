/*
 * Routes a Float slider value to one of three preference setters (font size, line spacing or
 * playback gain), each given the captured UserPreferences and a0_2 holder.
 */
package com.belbelio.app.tts.ui;

import O.a0_2;

import com.belbelio.app.tts.data.prefs.UserPreferences;

import kotlin.jvm.functions.Function1;

public final class UserPreferencesFunction1 implements Function1 {
    public final int kind;
    public final UserPreferences preferences;
    public final a0_2 stateHolder;

    public UserPreferencesFunction1(UserPreferences preferences, a0_2 stateHolder, int i) {
        this.kind = i;
        this.preferences = preferences;
        this.stateHolder = stateHolder;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int i = this.kind;
        // Unboxing happens before the switch, so a null or non-Float argument fails for every kind
        // before any setter runs.
        float floatValue = ((Float) obj).floatValue();
        switch (i) {
            case 0:
                return SettingsScreenKt$SettingsScreen$3$1$1$1.setFontSize(this.preferences, this.stateHolder, floatValue);
            case 1:
                return SettingsScreenKt$SettingsScreen$3$1$1$1.setLineSpacing(this.preferences, this.stateHolder, floatValue);
            // Kind 2 and any unmatched value adjust the playback gain.
            default:
                return SettingsScreenKt$SettingsScreen$3$1$3$1.onPlaybackGainChanged(this.preferences, this.stateHolder, floatValue);
        }
    }
}
