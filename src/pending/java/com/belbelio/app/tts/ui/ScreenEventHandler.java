/*
 * A one-argument Kotlin function that routes a UI event value to one of eighteen handlers, each
 * given the same stored scope. caseIndex picks the handler and so the type invoke casts its
 * argument to. Boolean is used for the include-source and case-sensitive toggles and String for
 * text inputs. ReaderFollowOwnership is used for follow-ownership changes, a List for markdown
 * chapters, and other types for layout and image-load events.
 */
package com.belbelio.app.tts.ui;

import com.belbelio.app.domain.reader.ReaderFollowOwnership;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ScreenEventHandler implements Function1 {
   // Selects which screen event callback this instance forwards to.
   public final int caseIndex;
   public final O.d0_2 scope;

   public ScreenEventHandler(O.d0_2 scope, int caseIndex) {
      this.caseIndex = caseIndex;
      this.scope = scope;
   }

   @Override
   public final Object invoke(Object arg) {
      switch (this.caseIndex) {
         case 0:
            // Unboxing throws NullPointerException on a null argument, whereas the String casts in
            // other cases let null through to the handler.
            boolean includeSource = (Boolean)arg;
            return AnonymousDiagnosticsDialogKt$AnonymousDiagnosticsDialog$3.setIncludeSource(this.scope, includeSource);
         case 1:
            return AnonymousDiagnosticsDialogKt$AnonymousDiagnosticsDialog$3.setMessage(this.scope, (String)arg);
         case 2:
            // Cases 2 to 7 all go to main-screen handlers and share the same scope.
            return MainScreenKt$MainScreen$21.onSearchOverlayHeightChanged(this.scope, (S0.j)arg);
         case 3:
            return MainScreenKt$MainScreen$21.onReaderFollowOwnershipTap(this.scope, (ReaderFollowOwnership)arg);
         case 4:
            return MainScreenKt$MainScreen$21.onReaderFollowOwnershipSet(this.scope, (ReaderFollowOwnership)arg);
         case 5:
            return MainScreenKt$MainScreen$21.setMarkdownChapters(this.scope, (List)arg);
         case 6:
            return MainScreenKt$MainScreen$21.onReaderFollowOwnershipPlayback(this.scope, (ReaderFollowOwnership)arg);
         case 7:
            return MainScreenKt$MainScreen$21.updateReaderFollowOwnership(this.scope, (ReaderFollowOwnership)arg);
         case 8:
            return PlaybackControlsKt$UnifiedPlaybackControls$19.onPageInputChange(this.scope, (String)arg);
         case 9:
            return PlaybackControlsKt$UnifiedPlaybackControls$23.setCustomMinutesFromText(this.scope, (String)arg);
         case 10:
            // Cases 10 and 15 both take a G0.G_2 argument but send it to different handlers.
            return ReaderRenderersKt$FullTextDisplayArea$7$5$1.onTextLayoutResultChanged(this.scope, (G0.G_2)arg);
         case 11:
            return ReaderToolsScreensKt$FeedInboxScreen$3.setUrl(this.scope, (String)arg);
         case 12:
            return ReaderToolsScreensKt$PronunciationRulesScreen$4.onPhraseChanged(this.scope, (String)arg);
         case 13:
            return ReaderToolsScreensKt$PronunciationRulesScreen$4.onReplacementChanged(this.scope, (String)arg);
         case 14:
            boolean caseSensitive = (Boolean)arg;
            return ReaderToolsScreensKt$PronunciationRulesScreen$4.onCaseSensitiveChanged(this.scope, caseSensitive);
         case 15:
            return MarkdownRendererKt.storeTapTextLayout(this.scope, (G0.G_2)arg);
         case 16:
            return MarkdownRendererKt.markImageLoaded(this.scope, (h3.g_2)arg);
         // Every caseIndex above 16, or negative, reaches markImageLoadFailed, so a new handler
         // needs its own case before this default.
         default:
            return MarkdownRendererKt.markImageLoadFailed(this.scope, (h3.e_2)arg);
      }
   }
}
