/*
 * A no-argument Kotlin function that runs one of fifteen actions on a stored scope, chosen by
 * caseIndex. Cases 0 to 2 handle markdown search and image-load state, and 3 to 10 handle
 * playback-control dialogs and menus. From 11 upward they handle settings dialogs and the hint
 * menu.
 */
package com.belbelio.app.tts.ui;

import kotlin.jvm.functions.Function0;

public final class ScreenStateProvider implements Function0 {
   // Selects which state action this instance forwards to.
   public final int caseIndex;
   public final O.d0_2 scope;

   public ScreenStateProvider(O.d0_2 scope, int caseIndex) {
      this.caseIndex = caseIndex;
      this.scope = scope;
   }

   @Override
   public final Object invoke() {
      switch (this.caseIndex) {
         case 0:
            return MarkdownRendererKt.latestSearchRange(this.scope);
         case 1:
            return MarkdownRendererKt.markRemoteImageLoaded(this.scope);
         case 2:
            return MarkdownRendererKt.clearImageLoadFailed(this.scope);
         case 3:
            return PlaybackControlsKt.closePdfJump(this.scope);
         case 4:
            return PlaybackControlsKt.closeCustomTimer(this.scope);
         case 5:
            return PlaybackControlsKt.closePdfToc(this.scope);
         case 6:
            return PlaybackControlsKt.closeMarkdownToc(this.scope);
         case 7:
            return PlaybackControlsKt.openVoiceSelector(this.scope);
         // Open and close actions sit in separate cases, so a caller pairs, for example, index 9
         // to open and index 10 to close the bottom-bar menu.
         case 8:
            return PlaybackControlsKt.collapseVoiceMenu(this.scope);
         case 9:
            return PlaybackControlsKt.openBottomBarMenu(this.scope);
         case 10:
            return PlaybackControlsKt.closeBottomBarMenu(this.scope);
         case 11:
            return SettingsScreenKt.dismissClearCacheDialog(this.scope);
         case 12:
            return SettingsScreenKt.dismissDiagnosticsDialog(this.scope);
         case 13:
            return SettingsScreenKt.openHintMenu(this.scope);
         // Index 14 and any value outside 0 to 13 close the hint menu.
         default:
            return SettingsScreenKt.closeHintMenu(this.scope);
      }
   }
}
