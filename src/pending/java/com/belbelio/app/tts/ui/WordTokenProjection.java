/*
 * Defers one of two WordTokenProjector computations until invoked: caseIndex 0 yields spoken word
 * ranges and any other value the projected word tokens.
 */
package com.belbelio.app.tts.ui;

import kotlin.jvm.functions.Function0;

public final class WordTokenProjection implements Function0 {
   // Selects which projector computation this instance forwards to.
   public final int caseIndex;
   /**
    * Passed to the static projector method on each invoke; nothing is cached here.
    */
   public final WordTokenProjector projector;

   public WordTokenProjection(WordTokenProjector projector, int caseIndex) {
      this.caseIndex = caseIndex;
      this.projector = projector;
   }

   @Override
   public final Object invoke() {
      switch (this.caseIndex) {
         case 0:
            return WordTokenProjector.spokenWordRanges(this.projector);
         default:
            return WordTokenProjector.projectedWordTokens(this.projector);
      }
   }
}
