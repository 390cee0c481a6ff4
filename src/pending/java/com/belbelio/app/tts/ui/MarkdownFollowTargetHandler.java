/*
 * Binds a follow-target key, a state holder and a scope into a one-argument Kotlin function.
 * invoke casts its argument and hands all four values to one of two follow-target recorders,
 * chosen by caseIndex.
 */
package com.belbelio.app.tts.ui;

import O.X0_2;

import kotlin.jvm.functions.Function1;

public final class MarkdownFollowTargetHandler implements Function1 {
   // Selects which follow-target recorder this instance forwards to.
   public final int caseIndex;
   public final MarkdownFollowTargetKey key;
   public final X0_2 targetState;
   public final O.d0_2 scope;

   public MarkdownFollowTargetHandler(MarkdownFollowTargetKey key, X0_2 targetState, O.d0_2 scope, int caseIndex) {
      this.caseIndex = caseIndex;
      this.key = key;
      this.targetState = targetState;
      this.scope = scope;
   }

   @Override
   public final Object invoke(Object arg) {
      int caseIndex = this.caseIndex;
      // The cast happens before the switch, so a wrong argument type fails the same way in both
      // cases.
      k5.e_2 event = (k5.e_2)arg;
      switch (caseIndex) {
         case 0:
            return MarkdownRendererKt$MarkdownDocumentView$15$1$1$3$2$1.recordMeasuredFollowTarget(this.key, this.targetState, this.scope, event);
         default:
            return MarkdownRendererKt$MarkdownDocumentView$15$1$1$3$2$1.recordMeasuredFollowTargetCopy(this.key, this.targetState, this.scope, event);
      }
   }
}
