/*
 * A suspending pointer handler that classifies a press on the reader and dispatches a single tap,
 * a double tap or a selection clear. It follows the first down on the Initial pass, including
 * already consumed events, until readerPressStateAfterEvent leaves WAITING. It forces IGNORE when
 * readerPointerMoved reports movement. Only a SHORT_RELEASE goes on to wait for a second down, and
 * readerTapOutcome then picks the delegate. selectionLikely carries state across gestures: it is
 * set when a press ends in SELECTING and cleared on CLEAR_SELECTION. Delegates are read through
 * State, so each call uses the current lambda.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.jvm.internal.Ref

private class ReaderTapGestureLambda(
    private val gestureCoordinates: ReaderGestureCoordinates,
    private val selectionLikely: Ref.BooleanRef,
    private val doubleTapDelegate: androidx.compose.runtime.State<(Offset) -> Unit>,
    private val clearSelectionDelegate: androidx.compose.runtime.State<() -> Unit>,
    private val singleTapDelegate: androidx.compose.runtime.State<(Offset) -> Unit>
) : suspend (AwaitPointerEventScope) -> Unit {
    override suspend fun invoke(awaitPointerEventScope: AwaitPointerEventScope) {
        val down = awaitPointerEventScope.awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // This is the layout's window origin at press time, or null when detached. It and the
        // current origin are passed to readerPointerMoved alongside the viewport positions.
        val downPosition = gestureCoordinates.value?.takeIf { it.isAttached }?.localToWindow(Offset.Zero)
        val doubleTapTimeout = awaitPointerEventScope.viewConfiguration.doubleTapTimeoutMillis
        // A monotonic clock is used, and elapsed time is converted to milliseconds below; for
        // example, 250_000_000 ns becomes 250 ms.
        val pressedSinceNanos = System.nanoTime()
        var state = ReaderPressState.WAITING
        var changes = awaitPointerEventScope.awaitPointerEvent(PointerEventPass.Initial).changes
        while (true) {
            // If the tracked pointer leaves the event, the loop ends with the state still WAITING
            // or IGNORE, and no tap is dispatched.
            val tracked = changes.firstOrNull { it.id == down.id } ?: break
            if (readerPointerMoved(
                    startViewportOffset = down.position,
                    startCoordinates = downPosition,
                    currentViewportOffset = tracked.position,
                    currentCoordinates = gestureCoordinates.value?.takeIf { it.isAttached }
                        ?.localToWindow(Offset.Zero),
                    touchSlop = awaitPointerEventScope.viewConfiguration.touchSlop
                )
            ) {
                // Movement is decided here, which is why moved=false is passed below. IGNORE also
                // ends the loop at the WAITING check.
                state = ReaderPressState.IGNORE
            }
            if (state != ReaderPressState.IGNORE) {
                val elapsedMillis = (System.nanoTime() - pressedSinceNanos) / 1_000_000L
                state = readerPressStateAfterEvent(
                    moved = false,
                    pressed = tracked.pressed,
                    elapsedMillis = elapsedMillis,
                    doubleTapTimeoutMillis = doubleTapTimeout
                )
            }
            if (state != ReaderPressState.WAITING) break
            changes = awaitPointerEventScope.awaitPointerEvent(PointerEventPass.Initial).changes
        }

        // Every state except SHORT_RELEASE returns without dispatching, and a SELECTING press
        // records selectionLikely for the next tap.
        if (state != ReaderPressState.SHORT_RELEASE) {
            if (state == ReaderPressState.SELECTING) selectionLikely.element = true
            return
        }

        // Wait up to the long-press timeout for a second press; null when none arrives.
        val second = awaitPointerEventScope.withTimeoutOrNull(
            awaitPointerEventScope.viewConfiguration.longPressTimeoutMillis
        ) {
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        }
        when (
            readerTapOutcome(
                selectionChallenge = false,
                textLayoutsReady = false,
                secondPressTimedOut = second == null,
                wasSelecting = selectionLikely.element
            )
        ) {
            // A double tap reports where the second press landed.
            ReaderTapOutcome.DOUBLE_TAP -> doubleTapDelegate.value(second!!.position)
            ReaderTapOutcome.CLEAR_SELECTION -> {
                selectionLikely.element = false
                clearSelectionDelegate.value()
            }
            // A single tap reports the first press's position.
            ReaderTapOutcome.SINGLE_TAP -> singleTapDelegate.value(down.position)
            else -> Unit
        }
    }
}
