/*
 * Binds a follow-ownership change callback and an ownership value into a no-argument Kotlin
 * function. Its invoke passes both, unchanged, to one of three notify handlers chosen by caseIndex
 * and returns whatever that handler returns.
 */
package com.belbelio.app.tts.ui;

import com.belbelio.app.domain.reader.ReaderFollowOwnership;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class FollowOwnershipAction implements Function0 {
   // Selects which follow-ownership callback this instance forwards to.
   public final int caseIndex;
   /**
    * Not called here; it is handed to the chosen handler together with ownership.
    */
   public final Function1 onFollowOwnershipChange;
   public final ReaderFollowOwnership ownership;

   public FollowOwnershipAction(Function1 onFollowOwnershipChange, ReaderFollowOwnership ownership, int caseIndex) {
      this.caseIndex = caseIndex;
      this.onFollowOwnershipChange = onFollowOwnershipChange;
      this.ownership = ownership;
   }

   @Override
   public final Object invoke() {
      switch (this.caseIndex) {
         case 0:
            return MarkdownRendererKt$MarkdownDocumentView$15$1$1.notifyFollowOwnershipInteraction(this.onFollowOwnershipChange, this.ownership);
         case 1:
            return ReaderRenderersKt$DenseDocumentView$7$1$1.notifyFollowOwnershipInteraction(this.onFollowOwnershipChange, this.ownership);
         // Every index besides 0 and 1 reaches the full-text display area handler, so an
         // out-of-range index still calls a handler.
         default:
            return ReaderRenderersKt$FullTextDisplayArea$7.notifyFollowOwnershipInteraction(this.onFollowOwnershipChange, this.ownership);
      }
   }
}
