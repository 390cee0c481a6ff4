/*
 * Fits two composable bodies to the two-argument Function2 shape. invoke receives the composer and
 * an Integer of flags, then passes them with the captured target, changed and defaults values to
 * either the test-screen update or the empty-bookmarks message. The kind picks which body runs,
 * and the target is cast without a check, so its type must match that choice.
 */
package com.belbelio.app.app.documentProcessing;

import O.m_2;

import a0.p_2;

import com.belbelio.app.ui.components.BookmarkComponentsKt;

import kotlin.jvm.functions.Function2;

public final class DocumentProcessingFunction2 implements Function2 {
   // selects which composable body invoke() runs
   public final int kind;
   public final Object target;
   public final int changed;
   public final int defaults;

   public DocumentProcessingFunction2(Object target, int changed, int defaults, int kind) {
      this.kind = kind;
      this.target = target;
      this.changed = changed;
      this.defaults = defaults;
   }

   @Override
   public final Object invoke(Object first, Object second) {
      int kind = this.kind;
      m_2 composer = (m_2)first;
      int flags = ((Integer)second).intValue();
      // Kind 0 needs a DocumentProcessorTestViewModel target, and any other kind needs a p_2
      // target. A mismatch throws ClassCastException, and a null second argument fails when it is
      // unboxed.
      switch (kind) {
      case 0:
         int screenChanged = this.changed;
         int screenDefaults = this.defaults;
         DocumentProcessorTestViewModel viewModel = (DocumentProcessorTestViewModel)this.target;
         return DocumentProcessorTestScreenKt.updateScreen(viewModel, screenChanged, screenDefaults, composer, flags);
      default:
         int messageChanged = this.changed;
         int messageDefaults = this.defaults;
         p_2 bookmarkstate = (p_2)this.target;
         return BookmarkComponentsKt.emptyBookmarksMessage(bookmarkstate, messageChanged, messageDefaults, composer, flags);
      }
   }
}
