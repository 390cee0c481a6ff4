/*
 * Builds the reading bottom bar and the MP3 panel in Compose, plus the pure helpers that compute
 * and format the numbers these panels show. UnifiedPlaybackControls lays out an optional
 * diagnostics line, a progress row and a row of buttons. Its speed, voice, sleep timer and
 * overflow popups come from BottomBarMenu and BottomBarMenuButton, and its dialogs are driven by
 * flags remembered in the same function, so a menu item only has to set a flag to open one.
 * Mp3PlayerControls works out a busy, error, loading or player stage from generation, save and
 * playback state. Its seek slider keeps a pending target until the player position confirms it or
 * a timeout clears it. Callers compute progress fraction, percent and time left with the helpers
 * at the bottom and pass the results in.
 */
package com.belbelio.app.tts.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.belbelio.app.playback.SessionPlaybackState
import com.belbelio.app.playback.TtsVoicePreference
import com.belbelio.app.tts.domain.model.FileSaveProgress
import com.belbelio.app.tts.domain.model.Mp3GenerationProgress
import com.belbelio.app.tts.domain.model.PdfTocEntry
import com.belbelio.app.tts.domain.model.PlaybackState
import com.belbelio.app.tts.domain.model.TTSState
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * How long a released seek may stay unconfirmed. If the player position does not come within the
 * 1000 ms window of seekPositionReached in this time, the slider drops the target and snaps back
 * to the player.
 */
private const val SEEK_CONFIRMATION_TIMEOUT_MS = 1500L
/**
 * Subtracted from the anchor's top edge when capping menu height, so a capped menu stops short of
 * the window top.
 */
private val MENU_MARGIN = 12.dp
/**
 * Floor for the menu height cap, so a button near the top of the window still gets a usable menu
 * even when that is taller than the space above it.
 */
private val MENU_MINIMUM_HEIGHT = 160.dp
/**
 * Fixed width for the percent and time-left labels, so the progress bar keeps the same length
 * while the label text changes.
 */
internal val PROGRESS_LABEL_WIDTH = 40.dp
/**
 * Height of the diagnostics line. It is also added to the controls' minimum height when
 * diagnostics are shown.
 */
internal val DIAGNOSTICS_ROW_HEIGHT = 28.dp
/**
 * Height of the progress row, counted in the controls' minimum height.
 */
internal val PROGRESS_ROW_HEIGHT = 18.dp
/**
 * Space between the progress row and the button row. It is counted in both the minimum height and
 * the overflow button's touch height.
 */
private val PROGRESS_TO_BUTTON_GAP = 8.dp
/**
 * Extra height given to the overflow button's box on top of the button size and the gap.
 */
private val TOUCH_BONUS = 10.dp

/**
 * Shows a focusable popup menu. It returns before composing anything while hidden, so closing
 * removes the popup and its scroll state. The content goes in a column capped at maxHeight that
 * scrolls when longer; the default Dp.Unspecified applies no cap.
 */
@Composable
private fun BottomBarMenu(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    maxHeight: Dp = Dp.Unspecified,
    content: @Composable ColumnScope.() -> Unit
) {
    if (!visible) return
    // Places the popup above the anchor, right-aligned to it, kept inside the window.
    val positionProvider = remember {
        // Worked example: anchor right 1000 px, popup width 400 px, window width 1080 px gives x =
        // 600. Anchor top 300 px and popup height 500 px gives y = -200, clamped to 0, so the
        // popup then covers the anchor. The upper bounds are held at 0 or more because coerceIn
        // throws when its maximum is below its minimum, which would happen for a popup wider or
        // taller than the window.
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize
            ): IntOffset {
                val x = (anchorBounds.right - popupContentSize.width)
                    .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
                val y = (anchorBounds.top - popupContentSize.height)
                    .coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0))
                return IntOffset(x, y)
            }
        }
    }
    // focusable = true lets the popup take focus, so back presses and taps outside it call
    // onDismissRequest.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(focusable = true)
    ) {
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surfaceContainerHighest,
            tonalElevation = 3.dp,
            shadowElevation = 6.dp
        ) {
            // The height cap comes before verticalScroll, so a long menu scrolls inside the cap
            // instead of running past the window.
            Column(
                modifier = Modifier
                    .heightIn(max = maxHeight)
                    .verticalScroll(rememberScrollState())
            ) {
                content()
            }
        }
    }
}

/**
 * Icon button that owns its own menu. It remembers whether the menu is open and where its box sits
 * in root coordinates. From that position it caps the menu height to the space above the button.
 * The menu lambda receives a dismiss function that closes the menu, so items can close it before
 * running their action.
 */
@Composable
private fun BottomBarMenuButton(
    icon: ImageVector,
    label: String,
    size: Dp,
    height: Dp,
    enabled: Boolean,
    traversalIndex: Float,
    iconScale: Float = 0.52f,
    menu: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit
) {
    var open by remember { mutableStateOf(false) }
    // Stays 0 until the first layout pass. With 0 the height cap falls back to the minimum.
    var anchorTopPx by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    Box(
        modifier = Modifier
            .width(size)
            .height(height)
            .onGloballyPositioned { anchorTopPx = it.positionInRoot().y.roundToInt() }
    ) {
        IconButton(
            onClick = { open = true },
            modifier = Modifier
                .matchParentSize()
                .semantics {
                    this.traversalIndex = traversalIndex
                    contentDescription = label
                },
            enabled = enabled
        ) {
            // The icon is drawn at a fraction of the box width. With a 48 dp button and the
            // default 0.52 scale it is about 25 dp.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(size * iconScale)
            )
        }
        // The cap is recomputed from the last recorded anchor top on every recomposition.
        BottomBarMenu(
            visible = open,
            onDismissRequest = { open = false },
            maxHeight = bottomBarMenuMaxHeight(anchorTopPx, density),
            content = { menu { open = false } }
        )
    }
}

/**
 * Converts the margin and the minimum to pixels with the current density, computes the cap in
 * pixels and returns it in dp.
 */
@Composable
private fun bottomBarMenuMaxHeight(
    anchorTopPx: Int,
    density: Density
): Dp = with(density) {
    bottomBarMenuMaxHeightPx(
        anchorTopPx = anchorTopPx,
        marginPx = MENU_MARGIN.roundToPx(),
        minimumPx = MENU_MINIMUM_HEIGHT.roundToPx()
    ).toDp()
}

/**
 * Worked example at density 3: the margin is 36 px and the minimum 480 px. An anchor top of 900 px
 * gives 864 px. An anchor top of 200 px gives 164 px, which is raised to 480 px.
 */
fun bottomBarMenuMaxHeightPx(
    anchorTopPx: Int,
    marginPx: Int,
    minimumPx: Int
): Int = (anchorTopPx - marginPx)
    .coerceAtLeast(minimumPx)

/**
 * Shows MP3 progress, errors, loading, a seek slider or a generate button, depending on the
 * inputs. Busy (generating or saving) hides every other stage. The error stage hides the loading
 * spinner, the slider and the generate button. When no stage applies, the function emits nothing
 * at all.
 */
@Composable
fun Mp3PlayerControls(
    playbackState: PlaybackState,
    mp3GenerationProgress: Mp3GenerationProgress?,
    fileSaveProgress: FileSaveProgress?,
    currentSaveUri: Uri?,
    canGenerateMp3: Boolean,
    onCancel: () -> Unit,
    onSeek: (Long) -> Unit,
    onGenerateMp3: () -> Unit
) {
    val isGenerating = mp3GenerationProgress is Mp3GenerationProgress.InProgress
    val isSaving = fileSaveProgress is FileSaveProgress.InProgress
    val isCurrentlyBusy = isGenerating || isSaving
    // Details count as known once a save has succeeded, the player has a URI or a saved file URI
    // exists.
    val areDetailsKnown = fileSaveProgress is FileSaveProgress.Success ||
            playbackState.currentUri != null ||
            currentSaveUri != null
    // This stage can hold at the same time as the error stage. The slider block below checks for
    // errors too, so the error wins.
    val showPlayerControlsStage = !isCurrentlyBusy && areDetailsKnown
    val showErrorStage = !isCurrentlyBusy && (
        playbackState.error != null ||
            mp3GenerationProgress is Mp3GenerationProgress.Error ||
            fileSaveProgress is FileSaveProgress.Error
        )
    // Loading shows only while nothing is playable yet: no successful save, no player URI and no
    // error. It also needs the player to be loading or a saved URI to exist.
    val showPrepareLoadingStage = !isCurrentlyBusy && fileSaveProgress !is FileSaveProgress.Success &&
        playbackState.currentUri == null && !showErrorStage &&
        (playbackState.isLoading || currentSaveUri != null)
    val shouldRenderPlayerColumn = isCurrentlyBusy || showPlayerControlsStage ||
        showPrepareLoadingStage || showErrorStage
    if (shouldRenderPlayerColumn) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (isCurrentlyBusy) {
                // Generation reports a real fraction. Saving has none, so its bar is fixed at
                // half.
                val progressValue = when {
                    isGenerating -> (mp3GenerationProgress as Mp3GenerationProgress.InProgress).progress
                    isSaving -> 0.5f
                    else -> 0f
                }
                val progressText = when {
                    isGenerating -> "Creating MP3..."
                    isSaving -> "Saving MP3..."
                    else -> "Processing..."
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = progressText,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        LinearProgressIndicator(
                            progress = { progressValue },
                            modifier = Modifier.fillMaxWidth().height(8.dp),
                            color = MaterialTheme.colorScheme.primary,
                            trackColor = MaterialTheme.colorScheme.surfaceVariant
                        )
                    }
                    // Only generation gets a cancel button; saving cannot be cancelled from here.
                    if (isGenerating) {
                        IconButton(onClick = onCancel, modifier = Modifier.padding(start = 8.dp)) {
                            Icon(Icons.Outlined.Cancel, contentDescription = "Cancel")
                        }
                    }
                }
            }
            if (!isCurrentlyBusy && showErrorStage) {
                // When several errors exist, the playback error is shown first, then the
                // generation error, then the save error.
                val errorText = when {
                    playbackState.error != null -> "Playback error: ${playbackState.error}"
                    mp3GenerationProgress is Mp3GenerationProgress.Error ->
                        "Generation failed: ${mp3GenerationProgress.message}"
                    fileSaveProgress is FileSaveProgress.Error ->
                        "Save failed: ${fileSaveProgress.message}"
                    else -> "An unknown MP3 error occurred."
                }
                Text(
                    text = errorText,
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            if (showPrepareLoadingStage && !isCurrentlyBusy && !showErrorStage) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "Loading MP3...",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            // A positive duration is required so the slider range and the duration label have a
            // real length to show.
            if (showPlayerControlsStage && !isCurrentlyBusy && !showErrorStage &&
                playbackState.durationMs > 0L &&
                (playbackState.currentUri != null || currentSaveUri != null)
            ) {
                // The slider state below is keyed on this URI. Switching to another file resets
                // the position to the player's, clears dragging and drops any pending seek.
                val urlForControls = playbackState.currentUri ?: currentSaveUri
                var sliderPosition by remember(urlForControls) {
                    mutableStateOf(playbackState.currentPositionMs.toFloat())
                }
                var isDraggingSlider by remember(urlForControls) { mutableStateOf(false) }
                var pendingSeekPosition by remember(urlForControls) {
                    mutableStateOf<Long?>(null)
                }
                // Re-runs whenever the player position, the drag flag or the pending seek changes.
                // Example: the user releases at 60 000 ms and the player still reports 10 000, so
                // the target stays and the slider holds 60 000. When the player reports 60 400,
                // the seek counts as reached and the slider follows the player again. Outside
                // drags and seeks the slider simply tracks the player.
                LaunchedEffect(playbackState.currentPositionMs, isDraggingSlider, pendingSeekPosition) {
                    val targetPosition = pendingSeekPosition
                    if (targetPosition != null &&
                        seekPositionReached(playbackState.currentPositionMs, targetPosition)
                    ) {
                        pendingSeekPosition = null
                        sliderPosition = playbackState.currentPositionMs.toFloat()
                    } else if (shouldSyncSeekSlider(isDraggingSlider, targetPosition)) {
                        sliderPosition = playbackState.currentPositionMs.toFloat()
                    }
                }
                // Gives up on an unconfirmed seek after a timeout and resyncs with the player.
                LaunchedEffect(pendingSeekPosition) {
                    val targetPosition = pendingSeekPosition ?: return@LaunchedEffect
                    delay(SEEK_CONFIRMATION_TIMEOUT_MS)
                    // If the seek is confirmed or replaced during the delay, the key changes and
                    // LaunchedEffect cancels this coroutine. This check guards against clearing
                    // any other target.
                    if (pendingSeekPosition == targetPosition) {
                        pendingSeekPosition = null
                        sliderPosition = playbackState.currentPositionMs.toFloat()
                    }
                }
                val currentSliderValueForSlider = sliderPosition
                // Dragging drops any pending seek, so an old target cannot pull the slider away
                // from the finger. Releasing commits the dragged value as the new pending target
                // before calling onSeek, so the sync effect keeps the slider there until the
                // player catches up.
                Slider(
                    value = currentSliderValueForSlider,
                    onValueChange = {
                        isDraggingSlider = true
                        pendingSeekPosition = null
                        sliderPosition = it
                    },
                    modifier = Modifier.fillMaxWidth(),
                    valueRange = 0f..maxOf(playbackState.durationMs.toFloat(), 0.1f),
                    onValueChangeFinished = {
                        isDraggingSlider = false
                        val seekTarget = sliderPosition.toLong()
                        pendingSeekPosition = seekTarget
                        onSeek(seekTarget)
                    }
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // The left label shows the slider value, not the player position, so it shows
                    // the target time while dragging.
                    Text(
                        formatDuration(sliderPosition.toLong()),
                        style = MaterialTheme.typography.labelSmall
                    )
                    Text(
                        formatDuration(playbackState.durationMs),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // Hidden whenever player controls or an error are showing, and while busy.
            if (canGenerateMp3 && !isCurrentlyBusy && !showPlayerControlsStage && !showErrorStage) {
                Button(onClick = onGenerateMp3, modifier = Modifier.padding(top = 8.dp)) {
                    Icon(Icons.Outlined.Save, contentDescription = null)
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("Generate MP3")
                }
            }
        }
    }
}

/**
 * Main reading bottom bar. Menu and dialog flags are remembered here rather than inside each menu,
 * so an overflow item can close its popup and open a dialog rendered after the Box. The Box has a
 * minimum height and exposes skip backward and skip forward as accessibility actions. The dialogs
 * for the PDF table of contents, chapters, page jump and custom sleep timer each render only while
 * their flag and their data allow.
 */
@Composable
fun UnifiedPlaybackControls(
    ttsState: TTSState,
    playbackState: PlaybackState,
    sessionPlaybackState: SessionPlaybackState,
    hasPlayableContent: Boolean,
    canSubmitInput: Boolean,
    isMp3Mode: Boolean,
    onPrimaryAction: () -> Unit,
    onPreviousSentence: () -> Unit,
    onNextSentence: () -> Unit,
    onSentenceSkipBack: (() -> Unit)?,
    onSentenceSkipNext: (() -> Unit)?,
    onDecreaseSpeed: () -> Unit,
    onIncreaseSpeed: () -> Unit,
    onSkipBackward: () -> Unit,
    onSkipForward: () -> Unit,
    onOpenSearch: () -> Unit,
    currentReadingPage: Int?,
    totalPdfPages: Int?,
    pdfAvailablePages: Int,
    pdfToc: List<PdfTocEntry>,
    onJumpToPdfPage: (Int) -> Unit,
    markdownToc: List<MarkdownTocEntry>,
    onJumpToSentence: (Int) -> Unit,
    readerFollowDetached: Boolean,
    onJumpToSpokenText: (() -> Unit)?,
    jumpToSpokenTextEnabled: Boolean,
    progressFraction: Float?,
    progressPercent: Int?,
    timeLeftLabel: String?,
    diagnosticsText: String?,
    buttonSize: Dp = 48.dp,
    buttonSpacing: Dp = 8.dp,
    onSpeedChange: (Float) -> Unit = {},
    onSetSleepTimer: (Long) -> Unit = {},
    onExtendSleepTimer: (Long) -> Unit = {},
    onCancelSleepTimer: () -> Unit = {},
    voices: List<TtsVoicePreference> = emptyList(),
    onSelectVoice: (TtsVoicePreference?) -> Unit = {}
) {
    // Shared with SpeedMenuItems and SleepTimerMenuItems, which both receive this state.
    val timerMenuOpen = remember { mutableStateOf(false) }
    val customTimerOpen = remember { mutableStateOf(false) }
    // The custom minutes text survives closing the dialog, so the last value typed is offered
    // again; it starts at "30".
    val customMinutes = remember { mutableStateOf("30") }
    val voiceMenuOpen = remember { mutableStateOf(false) }
    var speedMenuOpen by remember { mutableStateOf(false) }
    val pdfTocOpen = remember { mutableStateOf(false) }
    val markdownTocOpen = remember { mutableStateOf(false) }
    val pdfJumpOpen = remember { mutableStateOf(false) }
    // Refilled with the current page each time the jump dialog is opened from the menu.
    val pageInput = remember { mutableStateOf(currentReadingPage?.toString() ?: "") }
    // With the default 48 dp button this is 48 + 8 + 10 = 66 dp.
    val touchTargetHeight = buttonSize + PROGRESS_TO_BUTTON_GAP + TOUCH_BONUS
    // PDF navigation needs a known current page and more than one page in total.
    val hasPdfNavigation = currentReadingPage != null && totalPdfPages != null && totalPdfPages > 1
    // Filtered again only when the table of contents or the page total changes.
    val pdfTocEntries = remember(pdfToc, totalPdfPages) { usablePdfToc(pdfToc, totalPdfPages) }
    val isPlaying = sessionPlaybackState.isPlaying
    // The play button is enabled when there is something to play or input that can be submitted.
    val canPlay = hasPlayableContent || canSubmitInput

    // With the defaults the minimum height is 48 + 18 + 8 = 74 dp, or 102 dp with the 28 dp
    // diagnostics line.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(
                min = buttonSize + PROGRESS_ROW_HEIGHT + PROGRESS_TO_BUTTON_GAP +
                    if (diagnosticsText != null) DIAGNOSTICS_ROW_HEIGHT else 0.dp
            )
            .semantics {
                contentDescription = "Reading controls"
                // Returning true reports each action as handled.
                customActions = listOf(
                    CustomAccessibilityAction("Skip backward") { onSkipBackward(); true },
                    CustomAccessibilityAction("Skip forward") { onSkipForward(); true }
                )
            }
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            if (diagnosticsText != null) {
                Text(
                    text = diagnosticsText,
                    modifier = Modifier.height(DIAGNOSTICS_ROW_HEIGHT),
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth().height(PROGRESS_ROW_HEIGHT),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A missing fraction shows an empty bar, and a missing percent gives an empty
                // description.
                LinearProgressIndicator(
                    progress = { progressFraction ?: 0f },
                    modifier = Modifier
                        .weight(1f)
                        .semantics { contentDescription = progressPercent?.let { "$it percent read" } ?: "" }
                )
                // A missing percent or time left shows as an empty label of the same fixed width,
                // so the bar does not jump.
                Text(
                    text = progressPercent?.let { "$it%" }.orEmpty(),
                    modifier = Modifier.width(PROGRESS_LABEL_WIDTH),
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    text = timeLeftLabel.orEmpty(),
                    modifier = Modifier.width(PROGRESS_LABEL_WIDTH),
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Spacer(modifier = Modifier.height(PROGRESS_TO_BUTTON_GAP))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(buttonSpacing, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // showSentenceSkipControls returns true for either argument. A given
                // onSentenceSkipBack callback takes precedence over onPreviousSentence.
                if (showSentenceSkipControls(hasPdfNavigation)) {
                    IconButton(
                        onClick = onSentenceSkipBack ?: onPreviousSentence,
                        modifier = Modifier.size(buttonSize),
                        enabled = hasPlayableContent
                    ) {
                        PreviousSentenceButtonContent(buttonSize.value)()
                    }
                }
                IconButton(onClick = onPrimaryAction, modifier = Modifier.size(buttonSize), enabled = canPlay) {
                    // The second argument is true only when paused with a media item still set.
                    PlayPauseButtonContent(isPlaying, !isPlaying && sessionPlaybackState.currentMediaId != null, buttonSize.value)()
                }
                if (showSentenceSkipControls(hasPdfNavigation)) {
                    IconButton(
                        onClick = onSentenceSkipNext ?: onNextSentence,
                        modifier = Modifier.size(buttonSize),
                        enabled = hasPlayableContent
                    ) {
                        NextSentenceButtonContent(buttonSize.value)()
                    }
                }
                // The follow button appears only when a callback is given. Its icon reflects
                // whether the reader has detached from the spoken text.
                if (onJumpToSpokenText != null) {
                    IconButton(
                        onClick = onJumpToSpokenText,
                        modifier = Modifier.size(buttonSize),
                        enabled = jumpToSpokenTextEnabled
                    ) {
                        FollowStatusIcon(readerFollowDetached)()
                    }
                }
                Box {
                    // The button shows the speed, for example "1.25x".
                    TextButton(onClick = { speedMenuOpen = true }) {
                        Text("${formatSpeed(sessionPlaybackState.speed)}x")
                    }
                    // No maxHeight is passed, so this menu is not height-capped.
                    BottomBarMenu(visible = speedMenuOpen, onDismissRequest = { speedMenuOpen = false }) {
                        Row {
                            TextButton(onClick = onDecreaseSpeed) { Text("−") }
                            TextButton(onClick = onIncreaseSpeed) { Text("+") }
                        }
                        // The content is called on this ColumnScope. The trailing lambda it
                        // receives closes the speed menu.
                        SpeedMenuItems(false, sessionPlaybackState, onSpeedChange, timerMenuOpen)(this) {
                            speedMenuOpen = false
                        }
                    }
                }
                Box {
                    IconButton(onClick = { voiceMenuOpen.value = true }, modifier = Modifier.size(buttonSize)) {
                        Icon(Icons.Filled.RecordVoiceOver, contentDescription = "Voice")
                    }
                    // The voice menu's open state is handed to VoiceSelectorMenuItems together
                    // with the selection callback.
                    BottomBarMenu(visible = voiceMenuOpen.value, onDismissRequest = { voiceMenuOpen.value = false }) {
                        VoiceSelectorMenuItems(onSelectVoice, voices, voiceMenuOpen)(this)
                    }
                }
                Box {
                    IconButton(onClick = { timerMenuOpen.value = true }, modifier = Modifier.size(buttonSize)) {
                        Icon(Icons.Outlined.Timer, contentDescription = "Sleep timer")
                    }
                    BottomBarMenu(visible = timerMenuOpen.value, onDismissRequest = { timerMenuOpen.value = false }) {
                        // The timer items receive both the menu flag and the custom-timer dialog
                        // flag, the latter read by the dialog at the end of this function.
                        SleepTimerMenuItems(
                            sessionPlaybackState,
                            onExtendSleepTimer,
                            onCancelSleepTimer,
                            onSetSleepTimer,
                            timerMenuOpen,
                            customTimerOpen
                        )(this)
                    }
                }
                // Items appear only when their data is present.
                BottomBarMenuButton(
                    icon = Icons.Filled.MoreVert,
                    label = "More reading actions",
                    size = buttonSize,
                    height = touchTargetHeight,
                    enabled = true,
                    traversalIndex = 0f
                ) { dismiss ->
                    DropdownMenuItem(
                        text = { Text("Find in current item") },
                        onClick = {
                            dismiss()
                            onOpenSearch()
                        },
                        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) }
                    )
                    // Chapters are offered only when the markdown table of contents is non-empty.
                    if (markdownToc.isNotEmpty()) {
                        DropdownMenuItem(
                            text = { Text("Chapters") },
                            onClick = {
                                dismiss()
                                markdownTocOpen.value = true
                            }
                        )
                    }
                    // The table of contents item needs usable entries after filtering. The jump
                    // item is always listed when PDF navigation exists, but stays disabled until
                    // at least one page is available.
                    if (hasPdfNavigation) {
                        if (pdfTocEntries.isNotEmpty()) {
                            DropdownMenuItem(
                                text = { Text("Table of contents") },
                                onClick = {
                                    dismiss()
                                    pdfTocOpen.value = true
                                }
                            )
                        }
                        DropdownMenuItem(
                            text = { Text("Jump to page") },
                            onClick = {
                                dismiss()
                                // Prefill with the current page.
                                pageInput.value = currentReadingPage?.toString() ?: ""
                                pdfJumpOpen.value = true
                            },
                            enabled = pdfAvailablePages > 0
                        )
                    }
                }
            }
        }
    }
    // Shown only while the flag is set and filtered entries exist.
    if (pdfTocOpen.value && pdfTocEntries.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { pdfTocOpen.value = false },
            confirmButton = { PdfTocDialog(pdfTocOpen).invoke() },
            title = { Text("Table of contents") },
            text = { PdfTocList(pdfTocEntries, pdfAvailablePages, onJumpToPdfPage, pdfTocOpen).invoke() }
        )
    }
    // Shown only while the flag is set and the chapter list is non-empty.
    if (markdownTocOpen.value && markdownToc.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { markdownTocOpen.value = false },
            confirmButton = { MarkdownTocDialog(markdownTocOpen).invoke() },
            title = { Text("Chapters") },
            text = { MarkdownTocList(markdownToc, onJumpToSentence, markdownTocOpen).invoke() }
        )
    }
    if (pdfJumpOpen.value && totalPdfPages != null) {
        // Pages past those loaded so far cannot be jumped to yet.
        val availablePageLimit = pdfAvailablePages.coerceIn(1, totalPdfPages)
        // Recomputed from the typed text on each recomposition, so the confirm button and the
        // field see the same result.
        val validPage = validatedPage(pageInput.value, availablePageLimit)
        AlertDialog(
            onDismissRequest = { pdfJumpOpen.value = false },
            confirmButton = { PdfJumpConfirmButton(validPage, onJumpToPdfPage, pdfJumpOpen).invoke() },
            dismissButton = { PdfJumpDismissButton(pdfJumpOpen).invoke() },
            title = { Text("Jump to page") },
            text = { PdfJumpPageField(pageInput, validPage, availablePageLimit, totalPdfPages).invoke() }
        )
    }
    // Opened by the timer menu through customTimerOpen. It reads and writes customMinutes.
    if (customTimerOpen.value) {
        AlertDialog(
            onDismissRequest = { customTimerOpen.value = false },
            confirmButton = { CustomTimerConfirmButton(onSetSleepTimer, customMinutes, customTimerOpen).invoke() },
            dismissButton = { CustomTimerDismissButton(customTimerOpen).invoke() },
            title = { Text("Sleep timer") },
            text = { CustomMinutesField(customMinutes)() }
        )
    }
}

/**
 * Dropdown for picking a TTS voice. The button label shows the voice whose name equals
 * selectedName, or "Engine default" when none matches or the name is null. The first item passes
 * null to onSelect, and every item closes the menu after reporting its choice.
 */
@Composable
fun VoiceSelector(
    label: String,
    voices: List<TtsVoicePreference>,
    selectedName: String?,
    onSelect: (TtsVoicePreference?) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { expanded = true }) {
            // If several voices share a name, the first one in the list is shown.
            val selected = voices.firstOrNull { it.voiceName == selectedName }
            Text(
                label + ": " + (selected?.let { "${it.localeTag} · ${it.voiceName}" } ?: "Engine default")
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            DropdownMenuItem(
                text = { Text("Engine default") },
                onClick = {
                    onSelect(null)
                    expanded = false
                }
            )
            voices.forEach { voice ->
                DropdownMenuItem(
                    text = { Text("${voice.localeTag} · ${voice.voiceName}") },
                    onClick = {
                        onSelect(voice)
                        expanded = false
                    }
                )
            }
        }
    }
}

/**
 * In MP3 mode with a known duration, returns the remaining audio time: 300 000 ms duration at 120
 * 000 ms position gives 180 000, and a position past the end gives 0. Otherwise it delegates to
 * the estimate when that has a positive total, and returns null when the result is not positive.
 * MP3 mode with an unknown duration also returns null.
 */
fun estimateReadingTimeLeftMs(
    estimate: ReadingEstimate?,
    sentenceIndex: Int,
    speed: Float,
    isMp3: Boolean,
    positionMs: Long,
    durationMs: Long,
    spokenOffset: Int = 0
): Long? {
    if (isMp3 && durationMs > 0L) {
        return (durationMs - positionMs).coerceAtLeast(0L)
    }
    if (!isMp3 && estimate != null && estimate.totalMs > 0.0) {
        val timeLeft = estimate.timeLeftMs(sentenceIndex, speed, spokenOffset)
        if (timeLeft > 0L) {
            return timeLeft
        }
    }
    return null
}

/**
 * True only when both flags are set.
 */
fun followButtonInOverflowMenu(hasPdfNavigation: Boolean, collapsePdfActions: Boolean): Boolean =
    hasPdfNavigation && collapsePdfActions

/**
 * Minutes do not wrap at 60, so 3 725 000 ms shows as "62:05". Locale.ROOT keeps the digits
 * Western.
 */
private fun formatDuration(millis: Long): String {
    val minutes = TimeUnit.MILLISECONDS.toMinutes(millis)
    val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60
    return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds)
}

/**
 * Rounds up to whole minutes with a floor of 1: 61 000 ms gives "2m", 0 gives "1m", and 3 600 000
 * ms gives "1h 0m".
 */
internal fun formatSleepTimer(remainingMs: Long): String {
    val minutes = ((remainingMs + 59_999) / 60_000).coerceAtLeast(1L)
    if (minutes >= 60L) {
        return "${minutes / 60}h ${minutes % 60}m"
    }
    return "${minutes}m"
}

/**
 * Whole speeds get one decimal place and the rest two: 1f gives "1.0", 1.25f gives "1.25".
 * Locale.ROOT makes the separator a dot on every device locale.
 */
internal fun formatSpeed(speed: Float): String =
    String.format(Locale.ROOT, if (speed % 1f == 0f) "%.1f" else "%.2f", speed)

/**
 * Under a minute, seconds round up and negatives clamp: 1 500 ms gives "2s", -5 gives "0s". From a
 * minute on, minutes round up, and hours show only from 90 minutes: 89 minutes gives "89m", 5 400
 * 000 ms gives "1h 30m".
 */
fun formatTimeLeft(ms: Long): String {
    if (ms < 60_000L) {
        return "${(ms.coerceAtLeast(0L) + 999) / 1000}s"
    }
    val minutes = (ms + 59_999) / 60_000
    if (minutes >= 90L) {
        return "${minutes / 60}h ${minutes % 60}m"
    }
    return "${minutes}m"
}

/**
 * Uses the estimate when it has a positive total, else the sentence count, else the audio
 * position. With 10 sentences, index 4 gives 0.5 because the current sentence counts as read, and
 * index -1 gives 0.1. Position 30 000 of 120 000 ms gives 0.25. With none of these it returns 0.
 */
fun readingProgress(
    sentenceIndex: Int,
    sentenceCount: Int,
    positionMs: Long,
    durationMs: Long,
    estimate: ReadingEstimate? = null,
    spokenOffset: Int = 0
): Float {
    if (estimate != null && estimate.totalMs > 0.0) {
        return estimate.progress(sentenceIndex, spokenOffset)
    }
    if (sentenceCount > 0) {
        return ((sentenceIndex.coerceAtLeast(0) + 1f) / sentenceCount).coerceIn(0f, 1f)
    }
    if (durationMs > 0L) {
        return (positionMs.coerceAtLeast(0L).toFloat() / durationMs).coerceIn(0f, 1f)
    }
    return 0f
}

/**
 * The audible TTS index wins only when an estimate exists and the index is not negative; -1 falls
 * back to the session index.
 */
fun readingSentenceIndex(
    sessionSentenceIndex: Int,
    audibleTtsSentenceIndex: Int,
    hasTtsEstimate: Boolean
): Int = if (hasTtsEstimate && audibleTtsSentenceIndex >= 0) audibleTtsSentenceIndex else sessionSentenceIndex

/**
 * Keeps the offset only when it belongs to the displayed sentence and that index is not negative,
 * with negative offsets raised to 0. Example: displayed 7, offset sentence 7, offset 42 gives 42;
 * offset sentence 6 gives 0.
 */
fun readingSpokenOffset(displayedSentenceIndex: Int, offsetSentenceIndex: Int, spokenOffset: Int): Int =
    spokenOffset
        .takeIf { displayedSentenceIndex >= 0 && offsetSentenceIndex == displayedSentenceIndex }
        ?.coerceAtLeast(0)
        ?: 0

/**
 * Inclusive on both sides: for a 60 000 ms target, 59 000 counts as reached and 58 999 does not.
 */
fun seekPositionReached(currentPositionMs: Long, targetPositionMs: Long): Boolean =
    abs(currentPositionMs - targetPositionMs) <= 1000L

/**
 * The slider follows the player only when the user is not dragging and no seek is waiting for
 * confirmation.
 */
fun shouldSyncSeekSlider(isDragging: Boolean, pendingSeekPosition: Long?): Boolean =
    !isDragging && pendingSeekPosition == null

/**
 * Returns true for either input.
 */
fun showSentenceSkipControls(hasPdfNavigation: Boolean): Boolean = true

/**
 * Keeps order and drops entries with blank titles, pages below 1, or pages past the total when the
 * total is known.
 */
fun usablePdfToc(entries: List<PdfTocEntry>, totalPages: Int?): List<PdfTocEntry> =
    entries.filter { entry ->
        !entry.title.isBlank() && entry.pageNumber >= 1 &&
            (totalPages == null || entry.pageNumber <= totalPages)
    }

/**
 * Trims and parses, then accepts 1..totalPages inclusive: " 12 " with 20 pages gives 12, while
 * "0", "abc" or any input with a total of 0 gives null.
 */
fun validatedPage(raw: String, totalPages: Int): Int? =
    raw.trim().toIntOrNull()?.takeIf { it in 1..totalPages }

/**
 * The TTS error is hidden in MP3 mode. The session error is skipped when it equals a shown
 * ttsError, so the same text is not listed twice.
 */
fun visiblePlaybackErrors(ttsError: String?, sessionError: String?, isMp3Mode: Boolean): List<String> =
    buildList {
        // Example: ttsError "X" and sessionError "X" give ["X"] in both modes. Outside MP3 mode it
        // comes from ttsError; in MP3 mode it comes from sessionError. Blank strings are never
        // listed.
        ttsError?.takeIf { !isMp3Mode && !it.isBlank() }?.let { add(it) }
        sessionError?.takeIf { !it.isBlank() && (isMp3Mode || it != ttsError) }?.let { add(it) }
    }
