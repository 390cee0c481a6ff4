/*
 * Renders the cancel button for the PDF page jump. A click only sets the shared open flag to false
 * and makes no jump.
 */
package com.belbelio.app.tts.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PdfJumpDismissButton(
  private val pdfJumpOpen: MutableState<Boolean>,
) {
  @Composable
  fun invoke() {
    val onClick = remember { { onPdfJumpDismiss(pdfJumpOpen) } }
    TextButton(onClick) {
      Text("Cancel")
    }
  }

  companion object {
    private fun onPdfJumpDismiss(pdfJumpOpen: MutableState<Boolean>) {
      pdfJumpOpen?.value = false
    }
  }
}
