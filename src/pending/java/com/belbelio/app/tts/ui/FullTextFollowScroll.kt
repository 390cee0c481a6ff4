/*
 * Scrolls full-text mode so the active sentence lines up with an anchor, either for a pending user
 * jump or for automatic following. A jump, signalled by jumpRequested, skips the ownership check,
 * the one-shot suppression and the need-to-move test, and it uses jumpAnchor. Automatic following
 * uses followAnchor and scrolls only when followNeedsMove reports that the sentence is out of
 * place.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult
import com.belbelio.app.domain.reader.ReaderFollowOwnership
import com.belbelio.app.tts.data.prefs.ReaderFollowAnchor
import com.belbelio.app.tts.domain.model.TextRange

/** Follows the active sentence in full-text mode according to user follow policy. */
internal suspend fun followFullTextActiveSentence(
    activeSentenceRange: TextRange?,
    followOwnership: ReaderFollowOwnership,
    text: String,
    scrollState: ScrollState,
    jumpAnchor: ReaderFollowAnchor,
    followAnchor: ReaderFollowAnchor,
    viewportHeight: Float,
    followTopMarginPx: Float,
    textLayoutResultState: MutableState<TextLayoutResult?>,
    jumpRequested: MutableState<Boolean>,
    suppressNextAutoFollow: MutableState<Boolean>,
) {
    val layout = textLayoutResultState.value ?: return
    val range = activeSentenceRange ?: return
    val isUserJump = jumpRequested.value
    // Automatic following needs permission from the ownership, but a requested jump always goes
    // ahead.
    if (!isUserJump && !followOwnership.mayAutoFollow()) return
    // The suppression flag swallows exactly one auto-follow pass and then resets itself.
    if (!isUserJump && suppressNextAutoFollow.value) {
        suppressNextAutoFollow.value = false
        return
    }
    if (text.isEmpty()) return
    // A start offset outside the text aborts, for example start 10 in a 10-character text.
    if (range.start < 0 || range.start >= text.length) return
    if (!isUserJump && scrollState.f.c()) return

    val start = layout.g(range.start)
    // The end offset is treated as exclusive, so the sentence's last character is range.end - 1.
    val end = layout.g(f3.a_2.o(range.end - 1, range.start, n5.k_2.p0(text)))
    val startTop = layout.b.d(start)
    val endBottom = layout.b.b(end)
    val targetAnchor = if (isUserJump) jumpAnchor else followAnchor
    val needsFollow = followNeedsMove(
        sentenceTopPx = startTop,
        sentenceBottomPx = endBottom,
        viewportTopPx = scrollState.a.g().toFloat(),
        viewportHeightPx = viewportHeight,
        anchor = targetAnchor,
    )
    // Auto-follow leaves a sentence that is already well placed alone, while a jump always
    // scrolls.
    if (!isUserJump && !needsFollow) return

    val targetScroll = followTargetScroll(
        sentenceTopPx = startTop,
        sentenceBottomPx = endBottom,
        viewportHeightPx = viewportHeight,
        anchor = targetAnchor,
        maxScroll = scrollState.d.g(),
        topMarginPx = followTopMarginPx,
    )
    // A jump passes a delta, the target minus the value also given as viewportTopPx; for example,
    // a target of 1200 from 800 gives 400. Auto-follow passes the absolute target, and only a jump
    // clears jumpRequested.
    if (isUserJump) {
        val delta = targetScroll - scrollState.a.g()
        n7.d_2.O(scrollState, delta)
        jumpRequested.value = false
    } else {
        scrollState.f(targetScroll)
    }
}
