/*
 * Draws a draggable scrollbar on the right edge of the reader, placing a thumb at a reading
 * fraction and reporting new fractions through onSeek while it is dragged. ReaderScrollbar holds
 * the drag and visibility state and fades the bar in whenever the fraction or drag state changes.
 * The two top-level functions convert a touch y into a fraction and a fraction into a thumb top
 * offset. Both use track height minus thumb height as their range, so a dragged thumb stays
 * centred under the finger.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloatAsState
import com.belbelio.app.ui.designsystem.LocalReaderColors
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

@Composable
fun BoxScope.ReaderScrollbar(
    fraction: Float,
    enabled: Boolean,
    onSeek: (Float) -> Unit,
    trackHeight: Dp
) {
    if (!enabled) return
    // The gesture block below is keyed only on the pixel sizes and is not restarted, so it reads
    // onSeek through this state to always call the latest callback.
    val seek by rememberUpdatedState(onSeek)
    val density = LocalDensity.current
    val trackPx = with(density) { trackHeight.toPx() }
    val thumbPx = with(density) { THUMB_HEIGHT.toPx() }
    var dragging by remember { mutableStateOf(false) }
    var dragY by remember { mutableFloatStateOf(0f) }
    var visible by remember { mutableStateOf(false) }
    val rc = LocalReaderColors.current

    // Show the scrollbar on every position change and hide it again once idle and not dragging.
    LaunchedEffect(fraction, dragging) {
        visible = true
        if (!dragging) {
            // A change to fraction or dragging restarts this effect and cancels the pending delay,
            // so the bar hides only after HIDE_AFTER_IDLE_MS with no change, and never while a
            // drag is in progress.
            delay(HIDE_AFTER_IDLE_MS)
            visible = false
        }
    }

    val alpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(durationMillis = FADE_MS),
        label = "scrollbarAlpha"
    )

    // Once the fade-out has finished, nothing is laid out, so the hidden bar no longer captures
    // touches on the edge.
    if (alpha <= 0.01f && !dragging) return

    // While dragging, the thumb follows the finger directly instead of waiting for the caller to
    // feed back a new fraction.
    val shownFraction = if (dragging) scrollbarFractionForTouch(dragY, trackPx, thumbPx) else fraction

    Box(
        modifier = Modifier.align(Alignment.TopEnd).padding(end = 2.dp).width(TOUCH_WIDTH).height(trackHeight)
            .alpha(alpha).pointerInput(trackPx, thumbPx) {
                detectDragGestures(
                    onDragStart = { offset ->
                        dragging = true
                        dragY = offset.y
                        seek(scrollbarFractionForTouch(dragY, trackPx, thumbPx))
                    }, onDragEnd = { dragging = false },
                    onDragCancel = { dragging = false },
                    onDrag = { change, _ ->
                        dragY = (change.position.y + dragY - change.previousPosition.y).coerceIn(0f, trackPx)
                        seek(scrollbarFractionForTouch(dragY, trackPx, thumbPx))
                    })
            }.semantics {
                contentDescription = "Reading position, ${(shownFraction * 100).roundToInt()} percent. " +
                        "Drag to move through the document."
            },
        contentAlignment = Alignment.TopEnd
    ) {
        Box(
            modifier = Modifier.offset {
                IntOffset(
                    0,
                    scrollbarThumbOffsetPx(shownFraction, trackPx, thumbPx).roundToInt()
                )
            }.width(if (dragging) DRAGGING_WIDTH else THUMB_WIDTH).height(THUMB_HEIGHT).background(
                    color = if (dragging) rc.wordHighlight else rc.sentenceHighlight,
                    shape = RoundedCornerShape(50)
                )
        )
    }
}

private val TOUCH_WIDTH = 32.dp
private val THUMB_WIDTH = 5.dp
private val DRAGGING_WIDTH = 10.dp
private val THUMB_HEIGHT = 44.dp
private const val FADE_MS = 300
private const val HIDE_AFTER_IDLE_MS = 1400L

// Maps a touch position to a fraction so that the thumb's center follows the finger.
fun scrollbarFractionForTouch(yPx: Float, trackHeightPx: Float, thumbHeightPx: Float): Float {
    // The thumb's top can only travel over this height. With a 300 px track and a 44 px thumb,
    // that is 256 px.
    val usableHeight = (trackHeightPx - thumbHeightPx).coerceAtLeast(0f)
    // When the track is no taller than the thumb, there is no range to map, so the result is
    // pinned to 0.
    if (usableHeight <= 0f) return 0f
    // This shifts the touch from the thumb's centre to its top edge. A touch at 150 gives 128,
    // which is 128/256 = 0.5.
    val y = yPx - (thumbHeightPx / 2f)
    return (y / usableHeight).coerceIn(0f, 1f)
}

fun scrollbarThumbOffsetPx(fraction: Float, trackHeightPx: Float, thumbHeightPx: Float): Float {
    val usableHeight = (trackHeightPx - thumbHeightPx).coerceAtLeast(0f)
    // This is the inverse of the mapping above. A fraction of 0.5 on a 256 px range puts the top
    // at 128, so the centre sits at 150, under the finger.
    return fraction.coerceIn(0f, 1f) * usableHeight
}
