/*
 * One two-argument Kotlin function type serves three overlays, and each constructor fixes its
 * caseIndex: the Bookmark constructor sets 2, the (String, List, String, Function1) one sets 0,
 * and the (String, List, Function1, Function2) one sets 1. The generic fields hold different
 * things in each case. invoke casts them back to the types the matching constructor accepted
 * before calling the selection menu, selection bookmarks or bookmark row function.
 */
package com.belbelio.app.tts.ui;

import com.belbelio.app.domain.model.Bookmark;
import com.belbelio.app.ui.components.BookmarkComponentsKt;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class PlaybackOverlayRenderer implements Function2 {
   // Selects which overlay renderer this instance forwards to.
   public final int caseIndex;
   public final Object payload;
   public final Object target;
   public final Object items;
   public final R4.e_2 callback;
   public final int changed;

   /**
    * Here target and items both hold Function0 callbacks rather than a target value and a list,
    * and case 2 casts them back to Function0.
    */
   public PlaybackOverlayRenderer(Bookmark payload, Function0 target, Function0 items, Function0 callback, int changed) {
      this.caseIndex = 2;
      this.payload = payload;
      this.target = target;
      this.items = items;
      this.callback = callback;
      this.changed = changed;
   }

   /**
    * For caseIndex 0, target holds a String and is passed to the selection menu between items and
    * callback.
    */
   public PlaybackOverlayRenderer(String payload, List items, String target, Function1 callback, int changed) {
      this.caseIndex = 0;
      this.payload = payload;
      this.items = items;
      this.target = target;
      this.callback = callback;
      this.changed = changed;
   }

   /**
    * For caseIndex 1, target holds a Function2 and is passed last among the stored values, after
    * callback.
    */
   public PlaybackOverlayRenderer(String payload, List items, Function1 callback, Function2 target, int changed) {
      this.caseIndex = 1;
      this.payload = payload;
      this.items = items;
      this.callback = callback;
      this.target = target;
      this.changed = changed;
   }

   @Override
   public final Object invoke(Object composerArg, Object flagsArg) {
      switch (this.caseIndex) {
         case 0: {
            O.m_2 composer = (O.m_2)composerArg;
            int recomposeFlags = (Integer)flagsArg;
            String payload = (String)this.payload;
            List items = (List)this.items;
            Function1 callback = (Function1)this.callback;
            int changed = this.changed;
            return PlaybackControlsKt.selectionMenuRecompose(payload, items, (String)this.target, callback, changed, composer, recomposeFlags);
         }
         case 1: {
            O.m_2 composer = (O.m_2)composerArg;
            int recomposeFlags = (Integer)flagsArg;
            return ReaderSelectionBookmarksKt.selectionBookmarksRecompose((String)this.payload, (List)this.items, (Function1)this.callback, (Function2)this.target, this.changed, composer, recomposeFlags);
         }
         // Reached only through the Bookmark constructor, since the other two fix caseIndex to 0
         // and 1.
         default: {
            O.m_2 composer = (O.m_2)composerArg;
            int recomposeFlags = (Integer)flagsArg;
            Bookmark bookmark = (Bookmark)this.payload;
            Function0 callback = (Function0)this.callback;
            int changed = this.changed;
            return BookmarkComponentsKt.bookmarkRow(bookmark, (Function0)this.target, (Function0)this.items, callback, changed, composer, recomposeFlags);
         }
      }
   }
}
