/*
 * Builds the entries of the sleep-timer dropdown: three preset durations, a Custom entry, and two
 * more entries that appear only while a timer is running. Each entry reports a duration in
 * milliseconds or a cancel through its callback, then closes the menu by clearing the shared
 * timerMenuOpen flag. The Custom entry instead hands control to the customTimerOpen flag.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belbelio.app.playback.SessionPlaybackState

internal class SleepTimerMenuItems(
    private val sessionState: SessionPlaybackState,
    private val onExtendSleepTimer: (Long) -> Unit,
    private val onCancelSleepTimer: () -> Unit,
    private val onSetSleepTimer: (Long) -> Unit,
    private val timerMenuOpen: MutableState<Boolean>,
    private val customTimerOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // Presets are minutes converted to milliseconds, e.g. 30 becomes 30 * 60_000 = 1,800,000
        // ms.
        listOf(15L, 30L, 60L).forEach { minutes ->
            DropdownMenuItem(
                text = { TimerMinutesLabel(minutes)() },
                onClick = {
                    onSetSleepTimer(minutes * 60_000L)
                    timerMenuOpen.value = false
                },
            )
        }
        // Flips both shared flags in one click, closing this menu and raising the custom-duration
        // state.
        DropdownMenuItem(
            text = { Text("Custom...") },
            onClick = {
                timerMenuOpen.value = false
                customTimerOpen.value = true
            },
        )
        // Extend and Cancel are hidden when the remaining time is zero or below.
        if (sessionState.sleepTimerRemainingMs > 0) {
            DropdownMenuItem(
                text = { Text("Add 15 minutes") },
                onClick = {
                    onExtendSleepTimer(15 * 60_000L)
                    timerMenuOpen.value = false
                },
            )
            // Cancel takes no duration, and the menu still closes after it.
            DropdownMenuItem(
                text = { Text("Cancel timer") },
                onClick = {
                    onCancelSleepTimer()
                    timerMenuOpen.value = false
                },
            )
        }
    }
}
