/*
 * Renders the cancel button for the custom sleep timer. A click only sets the shared open flag to
 * false and sets no timer.
 */
package com.belbelio.app.tts.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CustomTimerDismissButton(
  private val customTimerOpen: MutableState<Boolean>,
) {
  @Composable
  fun invoke() {
    val onClick = remember { { onCustomTimerDismiss(customTimerOpen) } }
    TextButton(onClick) {
      Text("Cancel")
    }
  }

  companion object {
    private fun onCustomTimerDismiss(customTimerOpen: MutableState<Boolean>) {
      customTimerOpen?.value = false
    }
  }
}
