/*
 * Renders the confirm button for a custom sleep timer. The typed minute text decides whether the
 * button is enabled. A click turns valid minutes into milliseconds, passes them to the callback,
 * then closes the entry through the shared open flag.
 */
package com.belbelio.app.tts.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CustomTimerConfirmButton(
  private val onSetSleepTimer: (Long) -> Unit,
  private val customMinutes: MutableState<String>,
  private val customTimerOpen: MutableState<Boolean>,
) {
  @Composable
  fun invoke() {
    // Enabled only for a whole number from 1 to 9999, so blank text, non-numeric text or "0" gives
    // false.
    val confirmEnabled = customMinutes.value.toLongOrNull()?.let { it in 1L..9999L } ?: false
    val onClick = remember(onSetSleepTimer) { { onCustomMinutesConfirm(customMinutes, onSetSleepTimer, customTimerOpen) } }
    TextButton(onClick, enabled = confirmEnabled) {
      Text("Set")
    }
  }

  companion object {
    private fun onCustomMinutesConfirm(
      customMinutes: MutableState<String>,
      onSetSleepTimer: (Long) -> Unit,
      customTimerOpen: MutableState<Boolean>,
    ) {
      // The text is read again at click time and checked against the same range; for example, 25
      // becomes 1,500,000 ms.
      val minutes = customMinutes.value.toLongOrNull()
      if (minutes != null && minutes in 1L..9999L) {
        // minutes to milliseconds
        onSetSleepTimer.invoke(minutes * 60_000L)
      }
      // The open flag is cleared whether or not a timer was set.
      customTimerOpen?.value = false
    }
  }
}
