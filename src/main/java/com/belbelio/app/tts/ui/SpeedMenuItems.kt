/*
 * Lists fixed playback speeds from 0.5x to 3x and marks the one that matches the session's current
 * speed with a check. A click reports the speed through onSpeedChange and then calls dismiss. When
 * collapseTimerAction is set, a Set timer entry is added at the end. That entry dismisses this
 * menu and raises the timerMenuOpen flag instead of changing the speed.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belbelio.app.playback.SessionPlaybackState

internal class SpeedMenuItems(
    private val collapseTimerAction: Boolean,
    private val sessionState: SessionPlaybackState,
    private val onSpeedChange: (Float) -> Unit,
    private val timerMenuOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
        dismiss: () -> Unit,
    ) {
        val speedOptions = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f, 2.5f, 3f)
        speedOptions.forEach { speed ->
            val selected = kotlin.math.abs(sessionState.speed - speed) < 0.001f
            DropdownMenuItem(
                text = { SpeedLabel(speed, selected)() },
                onClick = {
                    onSpeedChange(speed)
                    dismiss()
                },
                // Only the current speed gets a trailing icon.
                trailingIcon = if (selected) {
                    {
                        Icon(
                            Icons.Default.Check,
                            contentDescription = "Selected",
                        )
                    }
                } else {
                    null
                },
            )
        }
        // This entry only appears when the caller folds the timer action into this menu. Dismiss
        // runs before the timer flag is set.
        if (collapseTimerAction) {
            DropdownMenuItem(
                text = { Text("Set timer") },
                onClick = {
                    dismiss()
                    timerMenuOpen.value = true
                },
                leadingIcon = {
                    Icon(
                        Icons.Default.Timer,
                        contentDescription = "Set timer",
                    )
                },
            )
        }
    }
}
