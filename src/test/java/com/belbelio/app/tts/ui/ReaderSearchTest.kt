/*
 * Exercises reader search in three parts. findTextMatches is run on plain text, selectSearchMatch
 * steps through the matches held in Compose state, and ReaderSearchBar shows the position; a last
 * test covers the match limit.
 */
package com.belbelio.app.tts.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderSearchTest {
    @Test
    fun searchFindsMatchesSelectsThemInTurnAndShowsTheCount() {
        val text = "The cat sat. A CAT ran. Concatenate cats."
        val result = runBlocking { findTextMatches(text, " cat ") }
        // The padded query still matches without regard to case and inside words. "CAT" is found
        // at 15..17 and the "cat" in "Concatenate" at 27..29. Ranges are inclusive.
        assertEquals(listOf(4..6, 15..17, 27..29, 36..38), result.matches)

        val matches = mutableStateOf(result.matches)
        val index = mutableStateOf(-1)
        val requestId = mutableStateOf(0)
        val target = mutableStateOf<ReaderSearchTarget?>(null)
        // Stepping back from "no selection" wraps to the last match; forward past it to the first.
        selectSearchMatch(matches, index, requestId, target, -1)
        // The target's second value follows requestId, which rises by one with each selection: 1
        // here, 2 on the next.
        assertEquals(ReaderSearchTarget(36..38, 1), target.value)
        // After the wrap the index is 3, so asking for 4 runs past the end and wraps to match 0.
        selectSearchMatch(matches, index, requestId, target, index.value + 1)
        assertEquals(ReaderSearchTarget(4..6, 2), target.value)

        val texts = composeTexts {
            ReaderSearchBar(
                FocusRequester(), mutableStateOf("cat"), index, mutableStateOf(true), target, matches,
                mutableStateOf(false), mutableStateOf(false), null, requestId,
            )
        }
        // With index 0 selected, the bar counts from one: "1 of 4".
        assertTrue(texts.toString(), "1 of 4" in texts)
    }

    @Test
    fun searchIsLimitedAndReportsTruncation() {
        val result = runBlocking { findTextMatches("aaaaaa", "aa", limit = 2) }
        // Matches do not overlap (0..1 then 2..3). The third "aa" at 4..5 would exceed the limit
        // of 2, so it is left out and the result is flagged truncated.
        assertEquals(listOf(0..1, 2..3), result.matches)
        assertTrue(result.truncated)
    }
}
