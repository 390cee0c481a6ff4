/*
 * Captures the full set of reader rendering inputs so that one of two reader views can be
 * recomposed later as a two-argument callback. The constructor stores 26 values plus a mode. Each
 * invoke forwards all 26 in declaration order, followed by the O.Composer and Integer it receives,
 * to either ReaderRenderersKt.recomposeDocumentView or recomposeTextView. Both targets take the
 * same argument list, so adding or reordering a field means changing the constructor and both
 * calls together.
 */
package com.belbelio.app.tts.ui;

import a0.BookmarkState;

import com.belbelio.app.domain.reader.ReaderFollowOwnership;
import com.belbelio.app.tts.data.prefs.ReaderFollowAnchor;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ReaderRenderFunction2 implements Function2 {
    /**
     * Mode 0 selects the document view. Any other value selects the text view.
     */
    public final int mode;
    public final String text;
    public final List blocks;
    public final String highlightText;
    public final int highlightIndex;
    public final List bookmarks;
    public final k5.BlockSpanRange spanRange;
    public final Function1 onSentenceTap;
    public final Function0 onDismiss;
    public final Function1 onScrollChange;
    /**
     * Floats and booleans are stored as primitives and boxed only if the target needs them.
     */
    public final float fontSize;
    public final float lineSpacing;
    public final boolean followEnabled;
    public final String searchQuery;
    public final ReaderSearchTarget searchTarget;
    public final ReaderFollowOwnership followOwnership;
    public final Function1 onFollowOwnershipChange;
    public final int scrollIndex;
    public final boolean selectionEnabled;
    public final L0.SearchState searchState;
    public final ReaderFollowAnchor followAnchor;
    public final ReaderFollowAnchor secondaryAnchor;
    public final BookmarkState bookmarkState;
    /**
     * These four ints pass through unchanged to the target on every call, so each recomposition
     * reuses the values captured at construction.
     */
    public final int changed;
    public final int changed1;
    public final int changed2;
    public final int defaults;

    /**
     * The mode is the last of the 27 parameters, after the four int counters. Any call site must
     * keep this order, because several neighbouring parameters share a type and a shift would not
     * be caught.
     */
    public ReaderRenderFunction2(String text, List blocks, String highlightText, int highlightIndex, List bookmarks, k5.BlockSpanRange spanRange, Function1 onSentenceTap, Function0 onDismiss, Function1 onScrollChange, float fontSize, float lineSpacing, boolean followEnabled, String searchQuery, ReaderSearchTarget searchTarget, ReaderFollowOwnership followOwnership, Function1 onFollowOwnershipChange, int scrollIndex, boolean selectionEnabled, L0.SearchState searchState, ReaderFollowAnchor followAnchor, ReaderFollowAnchor secondaryAnchor, BookmarkState bookmarkState, int changed, int changed1, int changed2, int defaults, int mode) {
        this.mode = mode;
        this.text = text;
        this.blocks = blocks;
        this.highlightText = highlightText;
        this.highlightIndex = highlightIndex;
        this.bookmarks = bookmarks;
        this.spanRange = spanRange;
        this.onSentenceTap = onSentenceTap;
        this.onDismiss = onDismiss;
        this.onScrollChange = onScrollChange;
        this.fontSize = fontSize;
        this.lineSpacing = lineSpacing;
        this.followEnabled = followEnabled;
        this.searchQuery = searchQuery;
        this.searchTarget = searchTarget;
        this.followOwnership = followOwnership;
        this.onFollowOwnershipChange = onFollowOwnershipChange;
        this.scrollIndex = scrollIndex;
        this.selectionEnabled = selectionEnabled;
        this.searchState = searchState;
        this.followAnchor = followAnchor;
        this.secondaryAnchor = secondaryAnchor;
        this.bookmarkState = bookmarkState;
        this.changed = changed;
        this.changed1 = changed1;
        this.changed2 = changed2;
        this.defaults = defaults;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object first, Object second) {
        // All fields are final, so repeated calls forward the same captured snapshot; only the two
        // arguments differ between calls.
        switch (this.mode) {
            case 0:
                // The second argument is cast to Integer, not unboxed, so a null passes through
                // this class unchanged.
                return ReaderRenderersKt.recomposeDocumentView(this.text, this.blocks, this.highlightText, this.highlightIndex, this.bookmarks, this.spanRange, this.onSentenceTap, this.onDismiss, this.onScrollChange, this.fontSize, this.lineSpacing, this.followEnabled, this.searchQuery, this.searchTarget, this.followOwnership, this.onFollowOwnershipChange, this.scrollIndex, this.selectionEnabled, this.searchState, this.followAnchor, this.secondaryAnchor, this.bookmarkState, this.changed, this.changed1, this.changed2, this.defaults, (O.Composer) first, (Integer) second);
            default:
                return ReaderRenderersKt.recomposeTextView(this.text, this.blocks, this.highlightText, this.highlightIndex, this.bookmarks, this.spanRange, this.onSentenceTap, this.onDismiss, this.onScrollChange, this.fontSize, this.lineSpacing, this.followEnabled, this.searchQuery, this.searchTarget, this.followOwnership, this.onFollowOwnershipChange, this.scrollIndex, this.selectionEnabled, this.searchState, this.followAnchor, this.secondaryAnchor, this.bookmarkState, this.changed, this.changed1, this.changed2, this.defaults, (O.Composer) first, (Integer) second);
        }
    }
}
