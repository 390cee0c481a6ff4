/*
 * Draws the reader's search bar: a query field with a close button, a status line and
 * previous/next arrows. Every piece of state belongs to the caller and arrives as a MutableState,
 * so the bar only reads and writes those holders. It never computes matches itself; it reads
 * searchMatches, searchInProgress and searchMatchesTruncated. Arrow clicks go through
 * selectSearchMatch, which wraps the index, raises the request id and publishes a
 * ReaderSearchTarget for the chosen range.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

@Composable
internal fun ReaderSearchBar(
    searchFocusRequester: FocusRequester,
    searchQuery: MutableState<String>,
    searchMatchIndex: MutableState<Int>,
    searchOpen: MutableState<Boolean>,
    readerSearchTarget: MutableState<ReaderSearchTarget?>,
    searchMatches: MutableState<List<IntRange>>,
    searchMatchesTruncated: MutableState<Boolean>,
    searchInProgress: MutableState<Boolean>,
    pdfPageLoadingProgress: Pair<Int, Int>?,
    readerSearchRequestId: MutableState<Int>
) {
    Column(
        modifier = Modifier
            .padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 6.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextField(
                value = searchQuery.value,
                onValueChange = {
                    searchQuery.value = it
                    searchMatchIndex.value = -1
                },
                singleLine = true,
                placeholder = { Text("Search") },
                leadingIcon = {
                    Icon(Icons.Default.Search, contentDescription = "Search")
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(searchFocusRequester)
            )

            // Closing clears the query, the selection and the published target together, so
            // reopening the bar starts from an empty search.
            IconButton(
                onClick = {
                    searchOpen.value = false
                    searchQuery.value = ""
                    searchMatchIndex.value = -1
                    readerSearchTarget.value = null
                }
            ) {
                Icon(Icons.Default.Close, contentDescription = "Close search")
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Branch order matters: a blank query wins over a running search, and a running search
            // wins over match counts. A non-null pdfPageLoadingProgress only switches the wording
            // to "loaded pages".
            val status = when {
                searchQuery.value.isBlank() -> "Type to search"
                searchInProgress.value && pdfPageLoadingProgress != null -> "Searching loaded pages…"
                searchInProgress.value -> "Searching…"
                searchMatches.value.isEmpty() && pdfPageLoadingProgress != null -> "No matches in loaded pages"
                searchMatches.value.isEmpty() -> "No matches"
                pdfPageLoadingProgress != null -> {
                    // An unselected index (-1) is shown as the first match. With index 2, 7
                    // matches and the truncated flag set, this reads "3 of 7+ in loaded pages".
                    val idx = (searchMatchIndex.value.takeIf { it >= 0 } ?: 0) + 1
                    "$idx of ${searchMatches.value.size}${if (searchMatchesTruncated.value) "+" else ""} in loaded pages"
                }
                else -> {
                    val idx = (searchMatchIndex.value.takeIf { it >= 0 } ?: 0) + 1
                    "$idx of ${searchMatches.value.size}${if (searchMatchesTruncated.value) "+" else ""}"
                }
            }

            Text(status, style = MaterialTheme.typography.bodySmall)

            Row {
                // The arrows are enabled only when matches exist and no search is running.
                val showArrows = searchMatches.value.isNotEmpty() && !searchInProgress.value

                IconButton(
                    onClick = {
                        val idx = searchMatchIndex.value
                        val size = searchMatches.value.size
                        val target = if (idx < 0) size - 1 else idx - 1
                        selectSearchMatch(
                            matches = searchMatches,
                            currentMatchIndex = searchMatchIndex,
                            readerSearchRequestId = readerSearchRequestId,
                            readerSearchTarget = readerSearchTarget,
                            nextIndex = target
                        )
                    },
                    enabled = showArrows
                ) {
                    Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Previous result")
                }

                IconButton(
                    onClick = {
                        val idx = searchMatchIndex.value
                        val target = if (idx < 0) 0 else idx + 1
                        selectSearchMatch(
                            matches = searchMatches,
                            currentMatchIndex = searchMatchIndex,
                            readerSearchRequestId = readerSearchRequestId,
                            readerSearchTarget = readerSearchTarget,
                            nextIndex = target
                        )
                    },
                    enabled = showArrows
                ) {
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Next result")
                }
            }
        }
    }
}

/**
 * Selects the match at [nextIndex], wrapped into range, so stepping past either end cycles. With 5
 * matches, -1 becomes 4 and 5 becomes 0. Does nothing when there are no matches.
 */
internal fun selectSearchMatch(
    matches: MutableState<List<IntRange>>,
    currentMatchIndex: MutableState<Int>,
    readerSearchRequestId: MutableState<Int>,
    readerSearchTarget: MutableState<ReaderSearchTarget?>,
    nextIndex: Int,
) {
    val list = matches.value
    if (list.isEmpty()) {
        return
    }
    // mod, unlike %, returns a non-negative result for negative input, so the stored index always
    // stays inside the list.
    currentMatchIndex.value = nextIndex.mod(list.size)
    // The id rises on every selection, so picking the same range again still yields a target with
    // a new id. With a single match, each press keeps index 0 but raises the id.
    readerSearchRequestId.value = readerSearchRequestId.value + 1
    readerSearchTarget.value = ReaderSearchTarget(list[currentMatchIndex.value], readerSearchRequestId.value)
}
