/*
 * Captures an expanded flag, a dismiss callback, an offset, content and two int words, then
 * replays them into one of two menu functions on a two-argument invoke. Both callees take the same
 * parameters in the same order, so caseIndex alone decides which menu is drawn: 0 picks the
 * bottom-bar menu and anything else picks the dropdown.
 */
package com.belbelio.app.tts.ui;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class PlaybackControlsRenderer implements Function2 {
   // Selects which menu renderer this instance forwards to.
   public final int caseIndex;
   public final boolean expanded;
   public final Function0 onDismiss;
   public final float offset;
   public final f5.c_2 content;
   /**
    * changed precedes defaults in both calls, and the invoke arguments follow them.
    */
   public final int changed;
   public final int defaults;

   public PlaybackControlsRenderer(boolean expanded, Function0 onDismiss, float offset, f5.c_2 content, int changed, int defaults, int caseIndex) {
      this.caseIndex = caseIndex;
      this.expanded = expanded;
      this.onDismiss = onDismiss;
      this.offset = offset;
      this.content = content;
      this.changed = changed;
      this.defaults = defaults;
   }

   @Override
   public final Object invoke(Object composerArg, Object flagsArg) {
      switch (this.caseIndex) {
         case 0: {
            O.m_2 composer = (O.m_2)composerArg;
            // A null second argument throws NullPointerException on unboxing.
            int recomposeFlags = (Integer)flagsArg;
            int changed = this.changed;
            int defaults = this.defaults;
            return PlaybackControlsKt.bottomBarMenuRecompose(this.expanded, this.onDismiss, this.offset, this.content, changed, defaults, composer, recomposeFlags);
         }
         default: {
            O.m_2 composer = (O.m_2)composerArg;
            int recomposeFlags = (Integer)flagsArg;
            int changed = this.changed;
            int defaults = this.defaults;
            return PlaybackControlsKt.dropdownMenuRecompose(this.expanded, this.onDismiss, this.offset, this.content, changed, defaults, composer, recomposeFlags);
         }
      }
   }
}
