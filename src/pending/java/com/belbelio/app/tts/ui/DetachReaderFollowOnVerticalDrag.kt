/*
 * Fires the callback at most once per gesture when dragDetachesFollow accepts the first finger's
 * vertical movement. Each gesture starts at an unconsumed first down and records its Y. It then
 * reads every later event in the Final pass, notes whether two fingers were ever pressed, and
 * passes that flag, the start Y, the current Y and the touch slop to dragDetachesFollow. The loop
 * ends when that finger lifts or drops out of the event.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput

@Composable
internal fun Modifier.detachReaderFollowOnVerticalDrag(
    text: String,
    onDrag: () -> Unit,
): Modifier {
    // Lets the long-lived pointer loop call the newest onDrag without restarting when only the
    // lambda changes.
    val drag by rememberUpdatedState(onDrag)
    // Keyed on text, so new text cancels and restarts the detector.
    return pointerInput(text) {
        awaitEachGesture {
            val down = awaitFirstDown()
            val startY = down.position.y
            var sawMultiTouch = false
            var detachedForDrag = false

            while (true) {
                // The Final pass comes after the other handlers have seen the event, and this loop
                // only reads positions, so drags that verticalScroll consumes are still observed.
                val event = awaitPointerEvent(PointerEventPass.Final)
                // Once a second finger has touched down, the whole gesture counts as multi-touch.
                if (event.changes.count { it.pressed } >= 2) {
                    sawMultiTouch = true
                }
                // The first finger's change has left the event, so the gesture is over.
                val pointer = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!detachedForDrag &&
                    dragDetachesFollow(
                        sawMultiTouch,
                        startY,
                        pointer.position.y,
                        viewConfiguration.touchSlop
                    )
                ) {
                    drag()
                    // Blocks further calls until the next gesture.
                    detachedForDrag = true
                }
                if (!pointer.pressed) break
            }
        }
    }
}
