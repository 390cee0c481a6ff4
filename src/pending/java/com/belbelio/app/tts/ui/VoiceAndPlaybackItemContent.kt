/*
 * Builds the Voice & playback settings section inside a lazy list. It holds the voice pickers and
 * a preview button, status notes about the voice, playback switches, a gain slider, and a link to
 * Android's speech settings. Values are read from State objects that the caller passes in. Voice
 * and switch changes go straight to MainViewModel methods. A gain change is rounded, written to
 * the caller's MutableFloatState and saved in UserPreferences. Opening the system settings shows a
 * toast when it fails.
 */
package com.belbelio.app.tts.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.belbelio.app.app.ui.MainViewModel
import com.belbelio.app.playback.TtsVoicePreference
import com.belbelio.app.tts.data.prefs.UserPreferences
import kotlin.math.roundToInt

/**
 * State holders are passed instead of plain values, so reading them inside the item lambda makes
 * that item recompose whenever they change.
 */
internal fun LazyListScope.voiceAndPlaybackItemContent(
    voices: List<TtsVoicePreference>,
    voiceStateDelegate: State<VoiceSettingsUiState>,
    ttsStateDelegate: State<TtsUiState>,
    playbackDelegate: State<PlaybackSettings>,
    playbackGainDbDelegate: MutableFloatState,
    preferences: UserPreferences,
    viewModel: MainViewModel,
    context: Context,
) {
    item {
        SettingsSection(title = "Voice & playback") {
            val voiceState by voiceStateDelegate
            val ttsState by ttsStateDelegate
            val playback by playbackDelegate
            val playbackGainDb by playbackGainDbDelegate

            // With no voices, both selectors and the preview are hidden and only a status line
            // shows. The missing-selection and word-timing notes below are still checked on their
            // own.
            if (voices.isEmpty()) {
                SettingsStatus(text = "No system voices are installed yet.")
            } else {
                VoiceSelector(
                    title = "Default",
                    voices = voices,
                    selectedVoiceName = voiceState.selectedVoiceName,
                    onVoiceSelected = viewModel::setDefaultVoice,
                )
                // The selected name comes from the collected queue state. It is null when there is
                // no current item or when that item has no voice override.
                VoiceSelector(
                    title = "This item",
                    voices = voices,
                    selectedVoiceName = viewModel.playbackQueueState.collectAsState().value.currentItem?.voiceOverride?.voiceName,
                    onVoiceSelected = viewModel::setCurrentItemVoice,
                )
                SettingsAction(
                    title = "Preview voice",
                    actionLabel = "Play",
                    onClick = viewModel::previewVoice,
                )
            }

            if (voiceState.missingStoredSelection) {
                SettingsStatus(
                    text = "A saved voice is no longer installed; Android's default is in use.",
                )
            }

            // Unknown word-timing support (null) shows no warning.
            if (ttsState.reportsWordTiming == false) {
                SettingsStatus(
                    text = "This voice does not report word timing, so it is estimated. " +
                        "Follow-along can drift slightly.",
                )
            }

            // The switches keep no local state. Checked follows playback, so a switch moves only
            // after the view model's change reaches playbackDelegate.
            SettingsSwitch(
                checked = playback.autoAdvance,
                title = "Auto-advance",
                description = "Continue to the next item automatically.",
                onCheckedChange = viewModel::setAutoAdvance,
            )

            SettingsSwitch(
                checked = playback.autoRemoveCompleted,
                title = "Remove finished items",
                onCheckedChange = viewModel::setAutoRemoveCompleted,
            )

            // With steps = 49 there are 49 stops between the ends, which gives 51 positions one
            // decibel apart across the 50 dB range from -30 to 20.
            SettingsSlider(
                value = playbackGainDb,
                title = "Volume gain",
                valueText = when {
                    playbackGainDb == 0f -> "Normal"
                    // toInt truncates toward zero, but values that come through the slider are
                    // already whole. For example, 5f shows "+5 dB", and -12f falls to the else
                    // branch and shows "-12 dB", with the minus sign coming from the number
                    // itself.
                    playbackGainDb > 0f -> "+${playbackGainDb.toInt()} dB"
                    else -> "${playbackGainDb.toInt()} dB"
                },
                valueRange = -30f..20f,
                steps = 49,
                description = "Adjust only Voca playback. Negative values can make speech very " +
                    "quiet; positive values use Android loudness compression to boost speech by " +
                    "up to 20 dB. Start low, especially with headphones.",
                onValueChanged = { gainDb ->
                    onPlaybackGainChanged(
                        preferences = preferences,
                        playbackGainDbDelegate = playbackGainDbDelegate,
                        gainDb = gainDb,
                    )
                },
            )

            SettingsDestination(
                title = "Android speech settings",
                onClick = { openTtsSettings(context) },
            )
        }
    }
}

private fun onPlaybackGainChanged(
    preferences: UserPreferences,
    playbackGainDbDelegate: MutableFloatState,
    gainDb: Float,
) {
    // Rounded to whole decibels before it is shown and saved.
    val quantised = gainDb.roundToInt().toFloat()
    // The state is set first, so the slider redraws at the rounded value. For example, 3.6 becomes
    // 4 both on screen and in storage, while -0.4 rounds to 0 and shows as Normal.
    playbackGainDbDelegate.floatValue = quantised
    preferences.setPlaybackGainDb(quantised)
}

private fun openTtsSettings(context: Context) {
    // startActivity throws when no activity handles the action, and runCatching turns that into a
    // short toast instead of a crash.
    runCatching {
        context.startActivity(Intent(TTS_SETTINGS_ACTION))
    }.onFailure {
        Toast.makeText(context, "TTS settings are unavailable", Toast.LENGTH_SHORT).show()
    }
}

private const val TTS_SETTINGS_ACTION = "com.android.settings.TTS_SETTINGS"
