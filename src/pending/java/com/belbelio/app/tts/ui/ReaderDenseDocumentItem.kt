/*
 * Renders one chunk of a dense reader document as a list item. It cuts the chunk's text out of the
 * full document and turns the global sentence, word and search ranges into chunk-local ones. It
 * then draws them as highlights over the chunk's text layout. Each layout pass stores the layout
 * both in this item's own state and in the shared chunkLayouts map. Double-tap handling later
 * reads both to map a tap to a sentence and to measure sentence bounds. It then records whether
 * the jump should scroll and reports the tapped sentence through callbacks.
 */
package com.belbelio.app.tts.ui

import G0.G_2
import G0.J
import G0.f_2
import O.V_2
import O.b0_2
import O.d0_2
import O.d_2
import O.l_2
import O.m_2
import O.q_2
import com.belbelio.app.domain.reader.ReaderFollowOwnership
import com.belbelio.app.tts.domain.model.TextRange
import f3.a_2
import g0.b_2
import k5.h_2
import kotlin.math.max
import kotlin.math.min

/**
 * Called once per list index with the same captured values for every item, so ranges, chunkLayouts
 * and activeChunk must all use the same chunk numbering.
 */
internal class ReaderDenseDocumentItem(
    private val ranges: List<h_2>,
    private val text: String,
    private val activeSentenceGlobal: h_2?,
    private val activeWordRange: h_2?,
    private val searchTarget: ReaderSearchTarget?,
    private val highlightColors: ReaderHighlightColors,
    private val searchColor: Long,
    private val sentences: List<TextRange>,
    private val selectionEpoch: b0_2,
    private val onSingleTap: () -> Unit,
    private val chunkStyle: J,
    private val chunkLayouts: Y.w_2<Int, G_2>,
    private val listState: y.y_2,
    private val activeChunk: Int,
    private val activeRange: TextRange?,
    private val isActivelySpeaking: Boolean,
    private val activeSentence: Int,
    private val onFollowOwnershipChange: (ReaderFollowOwnership) -> Unit,
    private val followOwnership: ReaderFollowOwnership,
    private val onSentenceDoubleTap: (Int) -> Unit,
    private val suppressJumpForSentence: d0_2<Int?>,
    private val pendingNoScroll: d0_2<ReaderNoScrollTarget?>,
) : f5.d_2<y.c_2, Int, m_2?, Int, Unit> {
    override fun invoke(items: y.c_2, index: Int, composer: m_2?, changed: Int) {
        var dirty = changed
        // If the index bits are not yet set, the index is compared with the stored one and 32 or
        // 16 is merged into dirty; a field value of 32 later forces the layout callback to be
        // rebuilt.
        if ((dirty and 0x70) == 0) {
            dirty = dirty or if ((composer as q_2).d(index)) 32 else 16
        }
        // Skip the item when its inputs are unchanged and the composer allows skipping.
        if ((dirty and 0x2d1) == 0x90 && (composer as q_2).D()) {
            (composer as q_2).Q()
        } else {
            // range.n is the chunk's first global character and range.o its last, inclusive, as
            // the substring below shows; n=100 and o=149 give a 50-character chunk.
            val range = ranges[index]
            val composerImpl = composer as q_2

            // Each block from here on follows one pattern: the stored slot value is reused unless
            // a compared input changed or the slot still holds the empty marker, in which case the
            // value is computed again and stored.
            composerImpl.W(1466121174)
            val chunkChanged = composerImpl.f(text) or composerImpl.f(range)
            var chunkValue = composerImpl.M()
            val empty = l_2.a
            if (chunkChanged || chunkValue === empty) {
                // The +1 turns the inclusive end into substring's exclusive end.
                chunkValue = text.substring(range.n, range.o + 1)
                composerImpl.g0(chunkValue)
            }
            val chunkText = chunkValue as String
            composerImpl.q(false)

            composerImpl.W(1466127037)
            val displayChanged = composerImpl.f(chunkText)
            var displayValue = composerImpl.M()
            if (displayChanged || displayValue === empty) {
                // Display text depends only on chunkText, so it is rebuilt only when the chunk's
                // text changes.
                displayValue = readerDisplayText(chunkText)
                composerImpl.g0(displayValue)
            }
            val display = displayValue as f_2
            composerImpl.q(false)

            // The three global ranges are converted with the chunk bounds and length; the provider
            // lambdas below read the results through .value at call time.
            val latestLocalSentence = d_2.Q(localChunkRange(activeSentenceGlobal, range, chunkText.length), composerImpl)
            val latestLocalWord = d_2.Q(localChunkRange(activeWordRange, range, chunkText.length), composerImpl)
            val latestLocalSearch = d_2.Q(localChunkRange(searchTarget?.range, range, chunkText.length), composerImpl)

            composerImpl.W(1466140466)
            // The layout state is keyed on range.n, so it starts again as null when this slot
            // shows a chunk beginning at another offset; until the next layout pass, highlights
            // and taps find no layout.
            val layoutKeyChanged = composerImpl.d(range.n)
            var layoutValue = composerImpl.M()
            if (layoutKeyChanged || layoutValue === empty) {
                layoutValue = d_2.M(null, V_2.s)
                composerImpl.g0(layoutValue)
            }
            @Suppress("UNCHECKED_CAST")
            val layout = layoutValue as d0_2<G_2?>
            composerImpl.q(false)
            val latestLayout = d_2.Q(layout.value, composerImpl)

            composerImpl.W(1466154683)
            val layoutChanged = composerImpl.f(layout)
            var layoutProviderValue = composerImpl.M()
            if (layoutChanged || layoutProviderValue === empty) {
                // Reading layout.value inside the lambda gives the bookmark code the layout
                // current when it calls, not the one present during composition.
                layoutProviderValue = { layout.value }
                composerImpl.g0(layoutProviderValue)
            }
            @Suppress("UNCHECKED_CAST")
            val layoutProvider = layoutProviderValue as () -> G_2?
            composerImpl.q(false)
            // The bookmark modifier is keyed by the chunk's global start offset.
            val bookmarkModifier = a0.m_2.a.selectionBookmarkLayout(range.n, layoutProvider)
                .k(androidx.compose.foundation.layout.d_2.a)

            composerImpl.W(1466159969)
            val latestLayoutChanged = composerImpl.f(latestLayout)
            var layoutHighlightValue = composerImpl.M()
            if (latestLayoutChanged || layoutHighlightValue === empty) {
                layoutHighlightValue = { latestLayout.value }
                composerImpl.g0(layoutHighlightValue)
            }
            @Suppress("UNCHECKED_CAST")
            val layoutHighlight = layoutHighlightValue as () -> G_2?
            composerImpl.q(false)

            composerImpl.W(1466161672)
            val sentenceChanged = composerImpl.f(latestLocalSentence)
            var sentenceHighlightValue = composerImpl.M()
            if (sentenceChanged || sentenceHighlightValue === empty) {
                sentenceHighlightValue = { latestLocalSentence.value }
                composerImpl.g0(sentenceHighlightValue)
            }
            @Suppress("UNCHECKED_CAST")
            val sentenceHighlight = sentenceHighlightValue as () -> h_2?
            composerImpl.q(false)

            composerImpl.W(1466163460)
            val wordChanged = composerImpl.f(latestLocalWord)
            var wordHighlightValue = composerImpl.M()
            if (wordChanged || wordHighlightValue === empty) {
                wordHighlightValue = { latestLocalWord.value }
                composerImpl.g0(wordHighlightValue)
            }
            @Suppress("UNCHECKED_CAST")
            val wordHighlight = wordHighlightValue as () -> h_2?
            composerImpl.q(false)

            composerImpl.W(1466165190)
            val searchChanged = composerImpl.f(latestLocalSearch)
            var searchHighlightValue = composerImpl.M()
            if (searchChanged || searchHighlightValue === empty) {
                searchHighlightValue = { latestLocalSearch.value }
                composerImpl.g0(searchHighlightValue)
            }
            @Suppress("UNCHECKED_CAST")
            val searchHighlight = searchHighlightValue as () -> h_2?
            composerImpl.q(false)

            // Every highlight input is passed as a lambda, so new positions reach drawing through
            // state reads.
            val highlightedModifier = bookmarkModifier.drawReaderHighlights(
                highlightColors,
                layoutHighlight,
                sentenceHighlight,
                wordHighlight,
                searchHighlight,
                searchColor,
            )

            // Double tap: jump to the tapped sentence, scrolling only when it or the active sentence is off screen.
            fun handleTap(offset: b_2) {
                // A tap offset becomes a chunk-local character index through the current layout;
                // with no layout yet, the tap is ignored.
                val current = layout.value
                val local: Int? = if (current != null) current.b.e(offset.a) else null
                if (local == null) return
                // Sentence match uses inclusive start and exclusive end: range.n=100 and local 7
                // give global 107, which falls in a sentence spanning 95 to 120. The first match
                // wins, and an offset between sentences gives -1, so the tap is dropped.
                val global = local + range.n
                val sentenceIndex = sentences.indexOfFirst { global >= it.start && global < it.end }
                if (sentenceIndex < 0) return

                val sentence = sentences[sentenceIndex]
                // Sentences may cross chunk edges, so the range is clipped: with range.n=100,
                // chunk length 50 and sentence 95 to 160, the local range is 0 to 50.
                val localStart = max(sentence.start - range.n, 0)
                val localEnd = min(sentence.end - range.n, chunkText.length)
                val localSentence = TextRange(localStart, localEnd, sentence.text)

                // Only an entry among the list's current items counts; if this chunk is not there,
                // tappedVisible is false. Bounds are relative to the item, so its offset j is
                // added before the visibility check.
                val tappedItem = (listState.h().j as Iterable<*>)
                    .firstOrNull { (it as y.q_2).a == index } as y.q_2?
                val currentLayout = layout.value
                val tappedBounds = if (currentLayout != null) {
                    `DenseDocumentView$sentenceBoundsInChunk`(currentLayout, a_2.h0(0, chunkText.length), localSentence)
                } else {
                    null
                }
                val tappedVisible = tappedItem != null && tappedBounds != null &&
                    readerTargetFullyVisible(
                        (tappedBounds.first as Number).toFloat() + tappedItem.j,
                        (tappedBounds.second as Number).toFloat() + tappedItem.j,
                        listState.h().k,
                        listState.h().l - listState.h().k,
                    )

                // The active sentence may sit in another item, so its layout comes from the shared
                // map. Without a stored layout, an activeRange or a non-negative activeChunk,
                // activeVisible is false.
                val activeItem = (listState.h().j as Iterable<*>)
                    .firstOrNull { (it as y.q_2).a == activeChunk } as y.q_2?
                val activeLayout = chunkLayouts.get(activeChunk)
                val activeBounds = if (activeLayout != null && activeRange != null && activeChunk >= 0) {
                    `DenseDocumentView$sentenceBoundsInChunk`(activeLayout, ranges[activeChunk], activeRange)
                } else {
                    null
                }
                val activeVisible = activeItem != null && activeBounds != null &&
                    readerTargetFullyVisible(
                        (activeBounds.first as Number).toFloat() + activeItem.j,
                        (activeBounds.second as Number).toFloat() + activeItem.j,
                        listState.h().k,
                        listState.h().l - listState.h().k,
                    )

                // The scroll decision combines speaking state with both visibility results.
                val shouldScroll = readerJumpShouldScroll(isActivelySpeaking, activeVisible, tappedVisible)
                // With no scroll, the tapped index goes into the suppress state. The no-scroll
                // target pairs the current active sentence with the tapped one. When scrolling,
                // both states are set to null.
                `DenseDocumentView$lambda$81`(suppressJumpForSentence, if (shouldScroll) null else sentenceIndex)
                `DenseDocumentView$lambda$78`(
                    pendingNoScroll,
                    if (shouldScroll) null else ReaderNoScrollTarget(activeSentence, sentenceIndex),
                )

                // Ownership is reported first, then the tapped sentence index.
                onFollowOwnershipChange(followOwnership.onJumpToSpokenText())
                onSentenceDoubleTap(sentenceIndex)
            }

            // anchor pairs the chunk's global start with the sentence list for the gesture
            // modifier.
            val anchor = range.n to sentences
            val onDoubleTap: (b_2) -> Unit = { offset -> handleTap(offset) }

            composerImpl.W(1466172709)
            val epochChanged = composerImpl.f(selectionEpoch)
            var selectionChangeValue = composerImpl.M()
            if (epochChanged || selectionChangeValue === empty) {
                // Each selection change raises the epoch counter by one, read and written through
                // the accessor helpers.
                selectionChangeValue = {
                    `DenseDocumentView$lambda$84`(selectionEpoch, `DenseDocumentView$lambda$83`(selectionEpoch) + 1)
                }
                composerImpl.g0(selectionChangeValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onSelectionChange = selectionChangeValue as () -> Unit
            composerImpl.q(false)

            composerImpl.W(1466174632)
            val singleTapChanged = composerImpl.f(onSingleTap)
            var singleTapValue = composerImpl.M()
            if (singleTapChanged || singleTapValue === empty) {
                // The single-tap handler calls onSingleTap and then returns true in every case.
                singleTapValue = { _: b_2 ->
                    onSingleTap()
                    true
                }
                composerImpl.g0(singleTapValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onSingleTapGesture = singleTapValue as (b_2) -> Boolean
            composerImpl.q(false)

            val tapModifier = highlightedModifier.readerTapGestures(
                anchor,
                onDoubleTap,
                onSelectionChange,
                onSingleTapGesture,
                composerImpl,
                64,
                0,
            )

            composerImpl.W(1466148625)
            // The callback is rebuilt when the layout state, the shared map or the index changed,
            // so it writes under the current index key.
            val textLayoutChanged = composerImpl.f(layout) or composerImpl.f(chunkLayouts) or ((dirty and 0x70) == 32)
            var textLayoutValue = composerImpl.M()
            if (textLayoutChanged || textLayoutValue === empty) {
                // Each layout pass updates this item's state, which its highlights and taps use,
                // and the shared map, which other items read when this chunk holds the active
                // sentence.
                textLayoutValue = { layoutResult: G_2 ->
                    layout.value = layoutResult
                    chunkLayouts.put(index, layoutResult)
                    Unit
                }
                composerImpl.g0(textLayoutValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onTextLayout = textLayoutValue as (G_2) -> Unit
            composerImpl.q(false)

            // The display text is drawn with the combined tap, highlight and bookmark modifier,
            // the chunk style and the layout callback.
            D.p0_2.a(display, tapModifier, chunkStyle, onTextLayout, 0, false, 0, 0, null, composerImpl, 0, 1008)
        }
    }
}
