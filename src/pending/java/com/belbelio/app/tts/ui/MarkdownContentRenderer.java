/*
 * Captures the full argument list of a markdown document view and on invoke passes it, unchanged
 * and in declaration order, to redrawDocumentViewWithSource when caseIndex is 0 or to
 * redrawDocumentView otherwise. That list covers text, font size, line spacing, highlight, search,
 * follow, footnote settings, callbacks and padding. The three changed words and defaults come
 * after the document arguments, then the two invoke arguments, so the callee sees the stored
 * values plus what invoke supplies.
 */
package com.belbelio.app.tts.ui;

import a0.p_2;

import com.belbelio.app.domain.importing.FootnoteHandling;
import com.belbelio.app.domain.reader.ReaderFollowOwnership;
import com.belbelio.app.tts.data.prefs.ReaderFollowAnchor;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class MarkdownContentRenderer implements Function2 {
   // Selects which document renderer this instance forwards to.
   public final int caseIndex;
   public final String content;
   public final float fontSize;
   public final float lineSpacing;
   public final int highlightIndex;
   public final List blocks;
   public final k5.h_2 highlightRange;
   public final boolean showHighlight;
   public final String searchQuery;
   public final ReaderSearchTarget searchTarget;
   public final Function1 onTap;
   public final Function0 onDismiss;
   public final Function1 onFollow;
   public final ReaderFollowOwnership followOwnership;
   public final Function1 onFollowOwnershipChange;
   public final MarkdownJumpRequest jumpRequest;
   public final ReaderFollowAnchor followAnchor;
   public final boolean autoFollow;
   public final L0.e_2 padding;
   public final FootnoteHandling footnoteHandling;
   public final Function1 onLinkClick;
   public final p_2 modifier;
   /**
    * changed, changed1 and changed2 are separate int words forwarded in this order. Reordering
    * them when adding a parameter would hand each callee the wrong word.
    */
   public final int changed;
   public final int changed1;
   public final int changed2;
   /**
    * Forwarded after the three changed words and just before the invoke arguments in both cases.
    */
   public final int defaults;

   /**
    * All fields are final and assigned once here, so an instance replays exactly the same
    * arguments on every invoke.
    */
   public MarkdownContentRenderer(String content, float fontSize, float lineSpacing, int highlightIndex, List blocks, k5.h_2 highlightRange, boolean showHighlight, String searchQuery, ReaderSearchTarget searchTarget, Function1 onTap, Function0 onDismiss, Function1 onFollow, ReaderFollowOwnership followOwnership, Function1 onFollowOwnershipChange, MarkdownJumpRequest jumpRequest, ReaderFollowAnchor followAnchor, boolean autoFollow, L0.e_2 padding, FootnoteHandling footnoteHandling, Function1 onLinkClick, p_2 modifier, int changed, int changed1, int changed2, int defaults, int caseIndex) {
      this.caseIndex = caseIndex;
      this.content = content;
      this.fontSize = fontSize;
      this.lineSpacing = lineSpacing;
      this.highlightIndex = highlightIndex;
      this.blocks = blocks;
      this.highlightRange = highlightRange;
      this.showHighlight = showHighlight;
      this.searchQuery = searchQuery;
      this.searchTarget = searchTarget;
      this.onTap = onTap;
      this.onDismiss = onDismiss;
      this.onFollow = onFollow;
      this.followOwnership = followOwnership;
      this.onFollowOwnershipChange = onFollowOwnershipChange;
      this.jumpRequest = jumpRequest;
      this.followAnchor = followAnchor;
      this.autoFollow = autoFollow;
      this.padding = padding;
      this.footnoteHandling = footnoteHandling;
      this.onLinkClick = onLinkClick;
      this.modifier = modifier;
      this.changed = changed;
      this.changed1 = changed1;
      this.changed2 = changed2;
      this.defaults = defaults;
   }

   @Override
   public final Object invoke(Object composerArg, Object flagsArg) {
      switch (this.caseIndex) {
         case 0: {
            O.m_2 composer = (O.m_2)composerArg;
            // The second invoke argument must be a non-null Integer; it is unboxed before the
            // call, and a null throws NullPointerException.
            int recomposeFlags = (Integer)flagsArg;
            String content = this.content;
            p_2 modifier = this.modifier;
            int changed2 = this.changed2;
            int defaults = this.defaults;
            return MarkdownRendererKt.redrawDocumentViewWithSource(content, this.fontSize, this.lineSpacing, this.highlightIndex, this.blocks, this.highlightRange, this.showHighlight, this.searchQuery, this.searchTarget, this.onTap, this.onDismiss, this.onFollow, this.followOwnership, this.onFollowOwnershipChange, this.jumpRequest, this.followAnchor, this.autoFollow, this.padding, this.footnoteHandling, this.onLinkClick, modifier, this.changed, this.changed1, changed2, defaults, composer, recomposeFlags);
         }
         // Any caseIndex other than 0, negative included, takes this path.
         default: {
            O.m_2 composer = (O.m_2)composerArg;
            int recomposeFlags = (Integer)flagsArg;
            String content = this.content;
            int changed2 = this.changed2;
            int defaults = this.defaults;
            // Same argument list and order as case 0, so a new parameter must be added to both
            // calls in the same position.
            return MarkdownRendererKt.redrawDocumentView(content, this.fontSize, this.lineSpacing, this.highlightIndex, this.blocks, this.highlightRange, this.showHighlight, this.searchQuery, this.searchTarget, this.onTap, this.onDismiss, this.onFollow, this.followOwnership, this.onFollowOwnershipChange, this.jumpRequest, this.followAnchor, this.autoFollow, this.padding, this.footnoteHandling, this.onLinkClick, this.modifier, this.changed, this.changed1, changed2, defaults, composer, recomposeFlags);
         }
      }
   }
}
