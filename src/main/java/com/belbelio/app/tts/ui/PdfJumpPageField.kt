/*
 * Renders the page-number field for the PDF page jump. Keystrokes are filtered into the shared
 * input state. Validity comes from the caller as validPage, which sets the error flag and the hint
 * text. availablePageLimit gives the upper bound shown in the label.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.KeyboardType

internal class PdfJumpPageField(
  private val pageInput: MutableState<String>,
  private val validPage: Int?,
  private val availablePageLimit: Int,
  private val pdfTotalPages: Int?,
) {
  @Composable
  fun invoke() {
    val pageInput = pageInput
    val onValueChange = remember(pageInput) { { text: String -> onPageInputChange(pageInput, text) } }
    TextField(
      pageInput.value,
      onValueChange,
      label = { Text("Page 1–$availablePageLimit") },
      supportingText = {
        if (validPage == null) {
          // A limit below the total page count means not all pages are ready yet, so the hint
          // names that limit. Otherwise a general prompt is shown.
          Text(if (availablePageLimit < pdfTotalPages!!) "Pages are still loading; enter 1–$availablePageLimit" else "Enter a valid page")
        }
      },
      isError = validPage == null,
      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
      singleLine = true,
    )
  }

  companion object {
    private fun onPageInputChange(
      pageInput: MutableState<String>,
      it: String,
    ) {
      // Keep only digits, at most six of them
      val digits = StringBuilder()
      // Non-digits are dropped rather than rejecting the whole edit, so "12a 3" becomes "123". The
      // six-character cut comes after filtering, so "1234567" keeps "123456".
      val chars = it.iterator()
      while (chars.hasNext()) {
        val ch: Char = chars.next()
        if (ch.isDigit()) digits.append(ch)
      }
      pageInput?.value = digits.toString().take(6)
    }
  }
}
