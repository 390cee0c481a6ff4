/*
 * Decides whether follow ownership can settle once the user has stopped scrolling with auto-follow
 * off. It needs a layout and an active sentence whose start lies inside the text. It measures that
 * sentence's first and last lines and asks followNeedsMove with the anchor, and only when no move
 * is needed does it report onSpokenTextSettled.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextLayoutResult
import com.belbelio.app.domain.reader.ReaderFollowOwnership
import com.belbelio.app.tts.data.prefs.ReaderFollowAnchor
import com.belbelio.app.tts.domain.model.TextRange
import kotlinx.coroutines.CoroutineScope

/**
 * When scrolling has stopped while auto-follow is off and the active sentence already sits
 * where the follow anchor wants it, reports the settled follow ownership.
 */
internal suspend fun CoroutineScope.readerFollowSettle(
    scrollState: ScrollState,
    activeSentenceRange: TextRange?,
    text: String,
    viewportHeight: Float,
    followAnchor: ReaderFollowAnchor,
    onFollowOwnershipChange: (ReaderFollowOwnership) -> Unit,
    ownership: State<ReaderFollowOwnership>,
    textLayoutResultState: MutableState<TextLayoutResult?>
) {
    // ownership is a State, so its current value is read on each call rather than one captured
    // earlier.
    if (!scrollState.isScrollInProgress && !ownership.value.mayAutoFollow()) {
        val layout = textLayoutResultState.value
        if (layout != null) {
            val range = activeSentenceRange
            if (range != null && text.length != 0) {
                val length = text.length
                val start = range.start
                if (start >= 0 && start < length) {
                    val startLine = layout.getLineForOffset(range.start)
                    // Only start is bounds-checked above; the end offset is clamped, so range
                    // 5..12 in 10-character text measures offset 9.
                    val endLine = layout.getLineForOffset((range.end - 1).coerceIn(range.start, text.lastIndex))
                    val paragraphs = layout.multiParagraph
                    // Line tops and bottoms are used straight from the layout, with no top padding
                    // added.
                    if (!followNeedsMove(
                            targetTop = paragraphs.getLineTop(startLine),
                            targetBottom = paragraphs.getLineBottom(endLine),
                            scrollPosition = scrollState.value,
                            viewportHeight = viewportHeight,
                            followAnchor = followAnchor,
                        )
                    ) {
                        onFollowOwnershipChange(ownership.value.onSpokenTextSettled())
                    }
                }
            }
        }
    }
}
