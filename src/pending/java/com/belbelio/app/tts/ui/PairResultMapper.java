/*
 * A stateless two-argument Kotlin function that turns an (index, item) pair into a key. Cases 0
 * and 1 key table-of-contents entries, PDF and markdown, and case 2 keys queue timeline items. Any
 * other index forwards two Strings to ignoreStringPair.
 */
package com.belbelio.app.tts.ui;

import com.belbelio.app.playback.SessionTimelineItem;
import com.belbelio.app.tts.domain.model.PdfTocEntry;

import kotlin.jvm.functions.Function2;

public final class PairResultMapper implements Function2 {
   // Selects which key function this instance forwards to.
   public final int caseIndex;

   public PairResultMapper(int caseIndex) {
      this.caseIndex = caseIndex;
   }

   @Override
   public final Object invoke(Object firstArg, Object secondArg) {
      switch (this.caseIndex) {
         case 0:
            return PlaybackControlsKt$UnifiedPlaybackControls$12.tocItemKey((Integer)firstArg, (PdfTocEntry)secondArg);
         case 1:
            return PlaybackControlsKt$UnifiedPlaybackControls$15.tocItemKey((Integer)firstArg, (MarkdownTocEntry)secondArg);
         case 2:
            return QueueScreenKt$QueueScreen$3.queueItemKey((Integer)firstArg, (SessionTimelineItem)secondArg);
         // The first argument must be a String here, not an Integer as in the other cases.
         default:
            return ReaderToolsScreensKt.ignoreStringPair((String)firstArg, (String)secondArg);
      }
   }
}
