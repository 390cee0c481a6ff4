/*
 * Draws a PDF page-loading card in one of two layouts, picked by a caller-owned
 * MutableState<Boolean>: a single collapsed row, or an expanded panel with a progress bar and
 * status line. The expand and collapse buttons only flip that shared flag, and reading it during
 * composition makes the next recomposition switch layout. The cancel and dismiss buttons instead
 * send MainAction values through MainViewModel.onAction. A totalPages of -1 or 0 is shown as an
 * indeterminate phase, while positive totals show loaded and total counts. The page counts are
 * fixed when an instance is built, so new counts need a new instance.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belbelio.app.app.ui.MainAction
import com.belbelio.app.app.ui.MainViewModel

/**
 * Holds one snapshot of loading progress: totalPages uses -1 and 0 as phase markers, and
 * loadedPages is only meaningful when totalPages is positive.
 */
internal class MainScreenLoadingCardContent(
    private val isLoadingIndicatorCollapsed: MutableState<Boolean>,
    private val totalPages: Int,
    private val loadedPages: Int,
    private val viewModel: MainViewModel
) {
    /**
     * As a composable operator, an instance is drawn by calling it like a function, for example
     * MainScreenLoadingCardContent(state, 10, 3, vm)().
     */
    @Composable
    operator fun invoke() {
        val colors = MaterialTheme.colorScheme
        // Complete needs a positive total: 10 of 10 or 12 of 10 count as complete, but 0 of 0 does
        // not because of the totalPages > 0 guard.
        val isComplete = totalPages > 0 && loadedPages >= totalPages
        // Reading value here subscribes this composition to the flag, so the expand and collapse
        // buttons redraw the card.
        if (isLoadingIndicatorCollapsed.value) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A spinner shows unless pages are counted and all have loaded. Totals of -1
                    // and 0 always show the spinner.
                    if (!isComplete) {
                        CircularProgressIndicator(modifier = Modifier.size(12.dp), color = colors.primary, strokeWidth = 1.5.dp)
                    } else {
                        Icon(Icons.Filled.CheckCircle, "Complete", Modifier.size(12.dp), tint = colors.primary)
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    // Short label, for example: -1 gives "Loading...", 0 gives "Processing...", 3
                    // of 10 gives "3/10", 10 of 10 gives "Complete", and any other negative total,
                    // such as -2, falls to the else branch.
                    val collapsedProgressText = when {
                        totalPages == -1 -> "Loading..."
                        totalPages == 0 -> "Processing..."
                        totalPages > 0 && loadedPages < totalPages -> "$loadedPages/$totalPages"
                        totalPages > 0 && loadedPages >= totalPages -> "Complete"
                        else -> "Loading..."
                    }
                    Text(collapsedProgressText, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                Row {
                    // Setting the flag to false switches to the expanded panel on the next
                    // recomposition.
                    IconButton(onClick = { expandLoadingIndicatorAction(isLoadingIndicatorCollapsed) }, modifier = Modifier.size(48.dp)) {
                        Icon(Icons.Filled.ExpandLess, "Expand loading details", Modifier.size(20.dp), tint = colors.onSurfaceVariant)
                    }
                    // The collapsed and expanded cancel buttons go through separate helpers, but
                    // both send the same CancelPdfLoading action.
                    IconButton(onClick = { cancelPdfLoadingAction(viewModel) }, modifier = Modifier.size(48.dp)) {
                        Icon(Icons.Filled.Close, "Cancel PDF loading", Modifier.size(20.dp), tint = colors.error)
                    }
                }
            }
        } else {
            // The expanded panel stacks a header with buttons, the progress bar, and a status row,
            // with 8 dp gaps between them.
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "Loading PDF Pages",
                        color = colors.onSurfaceVariant,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.titleSmall
                    )
                    Row {
                        IconButton(onClick = { collapseLoadingIndicatorAction(isLoadingIndicatorCollapsed) }, modifier = Modifier.size(48.dp)) {
                            Icon(Icons.Filled.ExpandMore, "Collapse loading details", Modifier.size(20.dp), tint = colors.onSurfaceVariant)
                        }
                        IconButton(onClick = { cancelPdfLoadingProgressAction(viewModel) }, modifier = Modifier.size(48.dp)) {
                            Icon(Icons.Filled.Close, "Cancel PDF loading", Modifier.size(20.dp), tint = colors.error)
                        }
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
                // All progress-bar branches share this 4 dp height. Totals of -1 and 0 draw the
                // bar without a progress value; only positive totals pass a fraction.
                val progressBar = Modifier.fillMaxWidth().height(4.dp)
                // Only here is a fraction passed. The division is safe because totalPages is
                // positive; for example, 3 of 10 gives 0.3. The value is supplied as a lambda, so
                // the indicator reads it when it needs it.
                if (totalPages > 0) {
                    LinearProgressIndicator(
                        progress = { progressFractionValue(loadedPages, totalPages) },
                        modifier = progressBar,
                        color = colors.primary,
                        trackColor = colors.primary.copy(alpha = 0.3f)
                    )
                } else {
                    LinearProgressIndicator(modifier = progressBar, color = colors.primary, trackColor = colors.primary.copy(alpha = 0.3f))
                }
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Longer status text: -1 gives "Analyzing document structure...", 0 gives
                    // "Processing PDF pages...", 3 of 10 gives "3 of 10 pages loaded", 10 of 10
                    // gives "All 10 pages ready", and other negatives give "Preparing
                    // document...".
                    val showProgressText = when {
                        totalPages == -1 -> "Analyzing document structure..."
                        totalPages == 0 -> "Processing PDF pages..."
                        totalPages > 0 && loadedPages < totalPages -> "$loadedPages of $totalPages pages loaded"
                        totalPages > 0 && loadedPages >= totalPages -> "All $totalPages pages ready"
                        else -> "Preparing document..."
                    }
                    Text(showProgressText, color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (!isComplete) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = colors.primary, strokeWidth = 2.dp)
                        } else {
                            Icon(Icons.Filled.CheckCircle, "Complete", Modifier.size(16.dp), tint = colors.primary)
                        }
                        // A close button appears only once loading is complete. It sends
                        // DismissPdfLoadingProgress, not CancelPdfLoading, so finished loading is
                        // dismissed rather than cancelled.
                        if (isComplete) {
                            Spacer(modifier = Modifier.width(8.dp))
                            IconButton(onClick = { dismissPdfLoadingProgressAction(viewModel) }, modifier = Modifier.size(48.dp)) {
                                Icon(Icons.Filled.Close, "Close loading indicator", Modifier.size(20.dp), tint = colors.onSurfaceVariant)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The button callbacks and the fraction maths live here as private helpers that take the state
     * or view model as arguments, so they keep no instance fields.
     */
    companion object {
        /**
         * Float division means a zero total would yield NaN or infinity rather than throwing, so
         * the caller's totalPages > 0 check is what keeps this finite; loaded above total yields a
         * value over 1.
         */
        private fun progressFractionValue(loadedPages: Int, totalPages: Int): Float {
            return loadedPages.toFloat() / totalPages
        }

        private fun dismissPdfLoadingProgressAction(viewModel: MainViewModel) {
            viewModel.onAction(MainAction.DismissPdfLoadingProgress)
        }

        /**
         * Setting true switches the card to the one-line collapsed row; the caller shares this
         * state, so the choice outlives this instance.
         */
        private fun collapseLoadingIndicatorAction(isLoadingIndicatorCollapsed: MutableState<Boolean>) {
            isLoadingIndicatorCollapsed.value = true
        }

        private fun expandLoadingIndicatorAction(isLoadingIndicatorCollapsed: MutableState<Boolean>) {
            isLoadingIndicatorCollapsed.value = false
        }

        private fun cancelPdfLoadingAction(viewModel: MainViewModel) {
            viewModel.onAction(MainAction.CancelPdfLoading)
        }

        private fun cancelPdfLoadingProgressAction(viewModel: MainViewModel) {
            viewModel.onAction(MainAction.CancelPdfLoading)
        }
    }
}
