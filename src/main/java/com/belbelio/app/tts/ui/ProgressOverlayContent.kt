/*
 * Renders a centered loading panel: a determinate bar for PDF page loading or document processing
 * when a usable fraction exists, otherwise a spinner, then a status line and a Cancel button that
 * calls cancelSourceEdit on the view model. The three State holders are read during composition,
 * so a change to any of them recomposes the panel.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.belbelio.app.app.ui.MainViewModel
import com.belbelio.app.tts.domain.repository.DocumentProcessingProgress
import kotlin.math.roundToInt

/**
 * Progress content shown while a document or web page is loading, with a cancel action.
 */
class ProgressOverlayContent(
    private val viewModel: MainViewModel,
    private val pdfPageLoadingProgress: State<Pair<Int, Int>?>,
    private val documentProcessingProgress: State<DocumentProcessingProgress?>,
    private val isWebContentLoading: State<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val modifier = Modifier.padding(24.dp)
        // Delegated properties are not smart-cast after a null check, which is why the branches
        // below use !! on them.
        val pdfPageProgress by pdfPageLoadingProgress
        val docProgress by documentProcessingProgress
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // PDF page progress takes precedence over document progress; requiring a positive
            // total avoids dividing by zero, and coerceIn clamps the fraction, so page 3 of 10
            // shows 0.3 while page 12 of 10 shows a full bar.
            if (pdfPageProgress != null && pdfPageProgress!!.second > 0) {
                val (current, total) = pdfPageProgress!!
                LinearProgressIndicator(
                    progress = { (current.toFloat() / total.toFloat()).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().semantics {
                        contentDescription = "PDF loading page $current of $total"
                    },
                )
            } else if (docProgress != null) {
                val processing = docProgress!!
                val progress = processing.progress
                // Only a fraction in (0, 1] gets a bar: exactly 0, out-of-range values and NaN
                // (every comparison fails) fall back to the spinner; 0.456 is announced as 46
                // percent.
                if (progress >= 0f && progress <= 1f && progress > 0f) {
                    LinearProgressIndicator(
                        progress = { processing.progress },
                        modifier = Modifier.fillMaxWidth().semantics {
                            contentDescription =
                                "${processing.message}, ${(processing.progress * 100).roundToInt()} percent"
                        },
                    )
                } else {
                    CircularProgressIndicator(modifier = Modifier.size(48.dp), strokeWidth = 4.dp)
                }
            } else {
                CircularProgressIndicator(modifier = Modifier.size(48.dp), strokeWidth = 4.dp)
            }

            Spacer(modifier = Modifier.height(16.dp))

            // The text has its own precedence: web loading outranks the document message even
            // while the bar shows PDF pages, and a null message falls back to the generic text.
            val loadingText = when {
                isWebContentLoading.value -> "Loading website content..."
                docProgress != null -> docProgress!!.message ?: "Loading content..."
                else -> "Loading content..."
            }
            Text(
                text = loadingText,
                style = MaterialTheme.typography.bodyLarge,
            )

            // Cancel appears under every indicator branch, so the user can back out whichever one
            // is shown.
            TextButton(onClick = { viewModel.cancelSourceEdit() }) {
                Text(text = "Cancel")
            }
        }
    }
}
