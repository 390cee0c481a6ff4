/*
 * Shows the session's timeline as a list, highlights the current and the dragged item, selects an
 * item on tap and removes it with its delete button. Reordering uses three remembered values
 * shared by all rows: the active drag (media id, origin and target index), the vertical offset
 * since the drag began, and the last measured row height. The target index comes from offset
 * divided by row height, and reorderQueue is called once, at drag end, only when the target
 * differs from the origin. The rows themselves never move during a drag; the list changes only
 * when the session reports a new timeline.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belbelio.app.app.ui.MainViewModel
import com.belbelio.app.playback.SessionTimelineItem
import kotlin.math.roundToInt

/**
 * The playback queue as the session reports it: tap an item to play it, long-press its handle and
 * drag to move it, or remove it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QueueScreen(
    mainViewModel: MainViewModel,
    onBack: () -> Unit
) {
    // Collection follows the lifecycle, so no new states arrive while the screen is below the
    // started state.
    val session by mainViewModel.sessionPlaybackState.collectAsStateWithLifecycle()
    val timeline = session.timeline
    // Non-null only between drag start and drag end or cancel, so at most one drag is tracked.
    var dragSession by remember { mutableStateOf<QueueDragSession?>(null) }
    // Pixels moved since the current drag began, reset to zero at each start.
    var dragOffsetPx by remember { mutableFloatStateOf(0f) }
    // Starts at 1 and is kept at least 1, so the target math never divides by zero. Every row
    // writes its height here, so the last measured row wins.
    var rowHeightPx by remember { mutableIntStateOf(1) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = QueueScreenLambdas.lambda1,
                navigationIcon = { IconButton(onClick = onBack, content = QueueScreenLambdas.lambda2) }
            )
        }
    ) { innerPadding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Because the index is in the key, rows whose position changes after a reorder get new
            // keys.
            itemsIndexed(timeline, key = { index, item -> queueItemKey(index, item) }) { index, item ->
                val dragging = dragSession?.mediaId == item.mediaId
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .onSizeChanged { rowHeightPx = it.height.coerceAtLeast(1) }
                        .background(
                            when {
                                // Dragging is checked first, so a dragged current item shows the
                                // drag color.
                                dragging -> MaterialTheme.colorScheme.secondaryContainer
                                // Only compares indices, so the highlight follows whatever
                                // position the session reports as current.
                                index == session.currentItemIndex -> MaterialTheme.colorScheme.surfaceVariant
                                else -> Color.Transparent
                            }
                        )
                        .clickable { mainViewModel.selectQueueItem(item.mediaId) }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only the handle starts a drag; a tap anywhere else on the row selects the
                    // item.
                    Icon(
                        Icons.Filled.DragHandle,
                        contentDescription = "Reorder",
                        modifier = Modifier.pointerInput(item.mediaId, timeline.size) {
                            // The detector restarts when the media id or queue length changes.
                            // Example: origin 2, offset 130 px, rows 60 px: 130 / 60 ≈ 2.17 rounds
                            // to 2, giving target 4, then clamped to 0..lastIndex. Each move is
                            // consumed so parent handlers don't also act on it.
                            detectDragGesturesAfterLongPress(
                                onDragStart = {
                                    dragOffsetPx = 0f
                                    dragSession = QueueDragSession(item.mediaId, index, index)
                                },
                                onDrag = { change, amount ->
                                    change.consume()
                                    dragOffsetPx += amount.y
                                    dragSession = dragSession?.let { drag ->
                                        drag.copy(
                                            targetIndex = (drag.originIndex + (dragOffsetPx / rowHeightPx).roundToInt())
                                                .coerceIn(0, timeline.lastIndex)
                                        )
                                    }
                                },
                                onDragEnd = {
                                    dragSession?.let { drag ->
                                        if (drag.targetIndex != drag.originIndex) {
                                            // Sends indices, not media ids, so they refer to
                                            // positions in the timeline as this list last showed
                                            // it.
                                            mainViewModel.reorderQueue(drag.originIndex, drag.targetIndex)
                                        }
                                    }
                                    dragSession = null
                                },
                                onDragCancel = { dragSession = null }
                            )
                        }
                    )
                    // The weight lets titles take the width between the handle and the delete
                    // button.
                    Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(item.title, style = MaterialTheme.typography.bodyLarge)
                        // A null subtitle leaves the row with the title line alone.
                        item.subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    }
                    // Removal goes by media id, unlike reordering, which goes by index.
                    IconButton(onClick = { mainViewModel.removeQueueItem(item.mediaId) }) {
                        Icon(Icons.Filled.Delete, contentDescription = "Remove from queue")
                    }
                }
            }
        }
    }
}

/**
 * The index is part of the key, so two entries with the same media id still get distinct keys.
 */
private fun queueItemKey(index: Int, item: SessionTimelineItem): String = "$index:${item.mediaId}"
