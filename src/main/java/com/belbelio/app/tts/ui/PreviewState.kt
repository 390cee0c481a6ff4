/*
 * Immutable snapshot of the preview screen's display data: TTS state, page text and paging flags,
 * optional MP3 generation progress, playback and theme flags, and a callback that sends MainAction
 * events back up.
 */
package com.belbelio.app.tts.ui

import com.belbelio.app.app.ui.MainAction
import com.belbelio.app.tts.domain.model.Mp3GenerationProgress
import com.belbelio.app.tts.domain.model.TTSState

data class PreviewState(
    val ttsState: TTSState = TTSState(),
    val currentPageText: String = "",
    val isPreviousPageAvailable: Boolean = false,
    val isNextPageAvailable: Boolean = false,
    val isPaginationEnabled: Boolean = false,
    val mp3GenerationProgress: Mp3GenerationProgress? = null,
    val text: String = "",
    val isPlaying: Boolean = false,
    val hasContent: Boolean = false,
    val isDarkTheme: Boolean = false,
    val onAction: (MainAction) -> Unit = {}
)
