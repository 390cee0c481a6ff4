/*
 * Moves full-text mode to a search match and switches follow ownership to the user. A request is
 * accepted only when shouldConsumeSearchRequest approves its id against the last consumed id. That
 * id is stored before scrolling, so later calls that carry the same target do nothing.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult
import com.belbelio.app.domain.reader.ReaderFollowOwnership
import kotlin.Unit

/** Scrolls full-text mode to the search [target] range once per request and hands follow ownership to the user. */
internal suspend fun scrollFullTextToSearchTarget(
    target: ReaderSearchTarget?,
    text: String,
    followOwnership: ReaderFollowOwnership,
    onFollowOwnershipChange: (ReaderFollowOwnership) -> Unit,
    scrollState: ScrollState,
    textLayoutResultState: MutableState<TextLayoutResult?>,
    consumedSearchRequestId: MutableIntState,
) {
    val requested = target ?: return
    val layout = textLayoutResultState.value ?: return
    val consumed = consumedSearchRequestId.intValue
    if (!shouldConsumeSearchRequest(requested.requestId, consumed, true)) return
    if (text.isEmpty()) return
    if (requested.range.first < 0 || requested.range.first >= text.length) return
    // The id is recorded only after every check passes. A request that arrives before layout
    // exists, or that has an out-of-range offset, stays unconsumed and is retried on a later call.
    consumedSearchRequestId.intValue = requested.requestId
    onFollowOwnershipChange(followOwnership.onUserInteraction())
    val g = layout.g(requested.range.first)
    val topPx = h5.a_2.O(layout.b.d(g))
    // The rounded top is clamped between 0 and scrollState.d.g(), so a match near the end cannot
    // ask for a scroll past that bound.
    val clampedScroll = f3.a_2.o(topPx, 0, scrollState.d.g())
    scrollState.f(clampedScroll)
}
