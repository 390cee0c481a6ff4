/*
 * A pointer handler that fires a toggle once when two or more fingers drag downward past a
 * threshold together. After the first down, each event's pressed pointers are examined. With fewer
 * than two, the recorded start heights are reset. With two or more, every pointer is consumed and
 * each new pointer's y is recorded once. After firing, events keep being consumed until all
 * fingers lift, which ends the gesture.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId

private class ReaderTwoFingerDragToggleLambda(
    private val threshold: Float,
    private val toggleDelegate: androidx.compose.runtime.State<() -> Unit>
) : suspend (AwaitPointerEventScope) -> Unit {
    /**
     * The call delegates to the gesture property so the body runs with the scope as its receiver.
     */
    override suspend fun invoke(awaitPointerEventScope: AwaitPointerEventScope) = gesture(awaitPointerEventScope)

    // The scope's suspending members can be called only on the receiver of the running lambda.
    private val gesture: suspend AwaitPointerEventScope.() -> Unit = gesture@{
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        val startY = linkedMapOf<PointerId, Float>()
        var fired = false
        do {
            val activePointers = awaitPointerEvent(PointerEventPass.Initial).changes
                .filter { it.pressed }

            when {
                activePointers.isEmpty() -> return@gesture
                // Once fired, consumption continues, so later handlers see the rest of this drag
                // as consumed and the toggle cannot repeat.
                fired -> activePointers.forEach { it.consume() }
                // Dropping to one finger clears the start heights, so a renewed two-finger drag
                // measures from fresh positions.
                activePointers.size < 2 -> startY.clear()
                else -> {
                    activePointers.forEach { it.consume() }
                    activePointers.forEach { pointer ->
                        val id = pointer.id
                        if (startY[id] == null) {
                            startY[id] = pointer.position.y
                        }
                    }

                    // Distances are measured from each pointer's first position
                    // seen while two or more pointers were down.
                    val downwardDistances = activePointers.mapNotNull { pointer ->
                        startY[pointer.id]?.let { begin ->
                            pointer.position.y - begin
                        }
                    }
                    // Each measured pointer must move strictly more than threshold in y, which
                    // grows downward. For example, with threshold 100, moves of 120 and 90 do not
                    // fire.
                    if (downwardDistances.size >= 2 &&
                        downwardDistances.all { it > threshold }) {
                        activePointers.forEach { it.consume() }
                        toggleDelegate.value()
                        fired = true
                    }
                }
            }
        } while (true)
    }
}
