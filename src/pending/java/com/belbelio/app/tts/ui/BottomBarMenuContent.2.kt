/*
 * Builds the items of the PDF more-actions dropdown and sends each click to a companion helper
 * that flips MutableState flags owned by the caller. Each helper sets pdfActionsMenuOpen to false,
 * and the dialog helpers also set their own flag to true. The host composable decides what to show
 * from those flags.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.outlined.GpsFixed
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belbelio.app.tts.domain.model.PdfTocEntry

/** Menu actions for the PDF more-actions dropdown. */
private class PdfActionsMenuContent(
    private val onJumpToSpokenText: (() -> Unit)?,
    private val jumpToSpokenTextEnabled: Boolean,
    private val usablePdfTableOfContents: List<PdfTocEntry>,
    private val pdfAvailablePages: Int,
    private val pageInput: MutableState<String>,
    private val pdfCurrentPage: Int?,
    private val pdfActionsMenuOpen: MutableState<Boolean>,
    private val pdfTocOpen: MutableState<Boolean>,
    private val pdfJumpOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(thisBottomBarMenu: ColumnScope) {
        // A null callback removes this item entirely, while jumpToSpokenTextEnabled only greys it
        // out.
        if (onJumpToSpokenText != null) {
            DropdownMenuItem(
                text = { Text("Jump to spoken text") },
                onClick = { closeMenuAndRun(pdfActionsMenuOpen, onJumpToSpokenText) },
                leadingIcon = { Icon(Icons.Outlined.GpsFixed, contentDescription = null) },
                enabled = jumpToSpokenTextEnabled,
            )
        }
        if (usablePdfTableOfContents.isNotEmpty()) {
            DropdownMenuItem(
                text = { Text("Table of contents") },
                onClick = { openTocFromActionsMenu(pdfActionsMenuOpen, pdfTocOpen) },
                leadingIcon = { Icon(Icons.Filled.List, contentDescription = null) },
            )
        }
        // This item is always present; with zero available pages it stays visible but disabled.
        DropdownMenuItem(
            text = { Text("Go to page") },
            onClick = { jumpToPageFromMenu(pdfCurrentPage, pageInput, pdfActionsMenuOpen, pdfJumpOpen) },
            leadingIcon = { Icon(Icons.Filled.ArrowForward, contentDescription = null) },
            enabled = pdfAvailablePages > 0,
        )
    }

    companion object {
        /** Close the more-actions popover and run a menu action. */
        fun closeMenuAndRun(pdfActionsMenuOpen: MutableState<Boolean>, action: () -> Unit) {
            // The menu flag is cleared before the action runs, so any popup the action opens
            // appears with the menu already closed.
            pdfActionsMenuOpen.value = false
            action()
        }

        /** Close the more-actions popover and open the table-of-contents dialog. */
        fun openTocFromActionsMenu(pdfActionsMenuOpen: MutableState<Boolean>, pdfTocOpen: MutableState<Boolean>) {
            pdfActionsMenuOpen.value = false
            // Both flags change in the same click, so the menu and the contents dialog are never
            // open together from this path.
            pdfTocOpen.value = true
        }

        /**
         * Jump-to-page menu action: prefill the input with the current page, close the
         * more-actions popover, and open the jump dialog.
         */
        fun jumpToPageFromMenu(
            pdfCurrentPage: Int?,
            pageInput: MutableState<String>,
            pdfActionsMenuOpen: MutableState<Boolean>,
            pdfJumpOpen: MutableState<Boolean>,
        ) {
            // Prefill with the current page.
            pageInput.value = pdfCurrentPage?.toString() ?: ""
            pdfActionsMenuOpen.value = false
            // The dialog opens with pageInput already set, so it first shows, for example, "12"
            // for page 12, or an empty field when the current page is null.
            pdfJumpOpen.value = true
        }
    }
}
