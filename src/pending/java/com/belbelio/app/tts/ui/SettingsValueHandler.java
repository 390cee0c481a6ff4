/*
 * A one-argument Kotlin function that applies a single settings change. It casts the incoming
 * value to the type the chosen setting expects and passes it, with the stored preferences and
 * scope, to a settings-screen handler. Cases 0 to 2 cover font family, justified text and
 * full-screen reader, 3 the follow anchor and 4 image auto-loading. Cases 5 to 10 cover theme and
 * custom colors, and 11 upward the timing, diagnostics and include-text toggles.
 */
package com.belbelio.app.tts.ui;

import com.belbelio.app.tts.data.prefs.FontFamily;
import com.belbelio.app.tts.data.prefs.ReaderFollowAnchor;
import com.belbelio.app.tts.data.prefs.UserPreferences;
import com.belbelio.app.tts.data.prefs.VocaTheme;

import kotlin.jvm.functions.Function1;

public final class SettingsValueHandler implements Function1 {
   // Selects which settings callback this instance forwards to.
   public final int caseIndex;
   /**
    * Passed to every handler alongside the new value, together with scope.
    */
   public final UserPreferences preferences;
   public final O.d0_2 scope;

   public SettingsValueHandler(UserPreferences preferences, O.d0_2 scope, int caseIndex) {
      this.caseIndex = caseIndex;
      this.preferences = preferences;
      this.scope = scope;
   }

   @Override
   public final Object invoke(Object value) {
      switch (this.caseIndex) {
         case 0:
            FontFamily family = (FontFamily)value;
            return SettingsScreenKt$SettingsScreen$3$1$1$1.setFontFamily(this.preferences, this.scope, family);
         case 1:
            // Boolean cases unbox the value, so a null argument throws NullPointerException before
            // any handler runs.
            boolean justified = (Boolean)value;
            return SettingsScreenKt$SettingsScreen$3$1$1$1.setJustifiedText(this.preferences, this.scope, justified);
         case 2:
            boolean fullScreen = (Boolean)value;
            return SettingsScreenKt$SettingsScreen$3$1$1$1.setFullScreenReader(this.preferences, this.scope, fullScreen);
         case 3:
            ReaderFollowAnchor anchor = (ReaderFollowAnchor)value;
            return SettingsScreenKt$SettingsScreen$3$1$2$1.onFollowAnchorChanged(this.preferences, this.scope, anchor);
         case 4:
            boolean autoLoad = (Boolean)value;
            return SettingsScreenKt$SettingsScreen$3$1$4$1.onAutoLoadImagesChanged(this.preferences, this.scope, autoLoad);
         case 5:
            VocaTheme theme = (VocaTheme)value;
            return SettingsScreenKt$SettingsScreen$3$1$5$1.onThemeSelected(this.preferences, this.scope, theme);
         case 6:
            // Colors must arrive boxed as Long: an Integer throws ClassCastException here, and a
            // null throws NullPointerException.
            long backgroundColor = (Long)value;
            return SettingsScreenKt$SettingsScreen$3$1$5$1.onCustomBackgroundColor(this.preferences, this.scope, backgroundColor);
         case 7:
            long textColor = (Long)value;
            return SettingsScreenKt$SettingsScreen$3$1$5$1.onCustomTextColor(this.preferences, this.scope, textColor);
         case 8:
            long accentColor = (Long)value;
            return SettingsScreenKt$SettingsScreen$3$1$5$1.onCustomAccentColor(this.preferences, this.scope, accentColor);
         case 9:
            long sentenceColor = (Long)value;
            return SettingsScreenKt$SettingsScreen$3$1$5$1.onCustomSentenceHighlightColor(this.preferences, this.scope, sentenceColor);
         case 10:
            long wordColor = (Long)value;
            return SettingsScreenKt$SettingsScreen$3$1$5$1.onCustomWordHighlightColor(this.preferences, this.scope, wordColor);
         case 11:
            boolean showTiming = (Boolean)value;
            return SettingsScreenKt$SettingsScreen$3$1$7$1.onShowTimingToggled(this.preferences, this.scope, showTiming);
         case 12:
            boolean diagnostics = (Boolean)value;
            return SettingsScreenKt$SettingsScreen$3$1$7$1.onDiagnosticsToggled(this.preferences, this.scope, diagnostics);
         // Index 13 and any unlisted value reach the include-text toggle.
         default:
            boolean includeText = (Boolean)value;
            return SettingsScreenKt$SettingsScreen$3$1$7$1.onIncludeTextToggled(this.preferences, this.scope, includeText);
      }
   }
}
