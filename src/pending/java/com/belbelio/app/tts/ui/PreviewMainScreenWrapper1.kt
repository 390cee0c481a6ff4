/*
 * Draws a read-only preview of the main screen from a PreviewState. A full-size column holds the
 * current page text, spacers, the shared playback controls and, while MP3 generation runs, a
 * progress bar. Every value is read from the state during composition. The transport buttons send
 * MainAction values back through state.onAction via the companion helpers, so the preview drives
 * playback while its text stays fixed.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belbelio.app.app.ui.MainAction
import com.belbelio.app.tts.domain.model.Mp3GenerationProgress
import com.belbelio.app.tts.domain.model.PlaybackState

internal class PreviewMainScreenWrapper1(
    private val state: PreviewState,
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // A single 16 dp value sets both the horizontal padding and the height of every spacer.
        val spacing = 16.dp
        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues).padding(horizontal = spacing),
            verticalArrangement = x.j.c,
            horizontalAlignment = a0.b_2.A,
        ) {
            val currentPageText = state.currentPageText
            val ttsState = state.ttsState
            val isPaginationEnabled = state.isPaginationEnabled
            val isPreviousPageAvailable = state.isPreviousPageAvailable
            val isNextPageAvailable = state.isNextPageAvailable
            val mp3GenerationProgress = state.mp3GenerationProgress

            val textModifier = x.v_2.a().fillMaxWidth()

            M.h1_2.a(
                value = currentPageText,
                onValueChange = { text -> textChangeAction(text) },
                modifier = textModifier,
                readOnly = true,
                label = `ComposableSingletons$MainScreenKt`.INSTANCE.`getLambda_21$app_release`(),
            )
            Spacer(modifier = Modifier.height(spacing))

            // With pagination on, this second spacer makes the gap above the controls 32 dp
            // instead of 16 dp.
            if (isPaginationEnabled) {
                Spacer(modifier = Modifier.height(spacing))
            }

            // The controls always get a default PlaybackState and isReaderReady false, so only
            // ttsState and whether the page has text vary; an empty page passes hasContent false.
            UnifiedPlaybackControls(
                ttsState = ttsState,
                playbackState = PlaybackState(),
                hasContent = currentPageText.isNotEmpty(),
                isReaderReady = false,
                onTogglePlayback = { togglePlaybackAction(state) },
                onPreviousSentence = { previousSentenceAction(state) },
                onNextSentence = { nextSentenceAction(state) },
            )

            // The bar appears only for the InProgress case; any other progress value draws nothing
            // here.
            if (mp3GenerationProgress is Mp3GenerationProgress.InProgress) {
                // Because the lambda is keyed on the progress object, it is rebuilt only when a
                // new InProgress value arrives, and the bar reads the fraction when it draws.
                LinearProgressIndicator(
                    progress = remember(mp3GenerationProgress) { { progressOfAction(mp3GenerationProgress) } },
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            Spacer(modifier = Modifier.height(spacing))
        }
    }

    /**
     * The handlers take the state as a parameter because companion functions cannot reach the
     * instance's state field.
     */
    companion object {
        // Edits are ignored in the preview.
        private fun textChangeAction(text: String) {
        }

        private fun togglePlaybackAction(state: PreviewState) {
            state.onAction(MainAction.TogglePlayback)
        }

        private fun previousSentenceAction(state: PreviewState) {
            state.onAction(MainAction.PreviousSentence)
        }

        private fun nextSentenceAction(state: PreviewState) {
            state.onAction(MainAction.NextSentence)
        }

        /**
         * Passes the stored fraction straight to the bar without clamping it.
         */
        private fun progressOfAction(progress: Mp3GenerationProgress.InProgress): Float = progress.progress
    }
}
