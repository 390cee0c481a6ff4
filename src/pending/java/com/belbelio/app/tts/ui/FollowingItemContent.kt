/*
 * Adds one lazy-list item holding the Following section, with two choices: where the spoken
 * sentence is anchored, and how footnotes are handled. Each choice assigns through a `by` delegate
 * to the caller's MutableState, which redraws the selection, and then saves the value to
 * UserPreferences. The footnote choice also calls reprojectFootnotes on the view model, so the new
 * mode affects the current reading and not only later ones.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.belbelio.app.app.ui.MainViewModel
import com.belbelio.app.domain.importing.FootnoteHandling
import com.belbelio.app.tts.data.prefs.ReaderFollowAnchor
import com.belbelio.app.tts.data.prefs.UserPreferences

/**
 * The "Following" section: where the spoken sentence is kept on screen and how footnotes are read.
 */
internal fun LazyListScope.followingItemContent(
    followAnchorDelegate: MutableState<ReaderFollowAnchor>,
    preferences: UserPreferences,
    footnoteHandlingDelegate: MutableState<FootnoteHandling>,
    viewModel: MainViewModel,
) {
    // Both choices share a single list item, so they scroll and recompose together as one entry.
    item {
        SettingsSection(title = "Following") {
            // This is a var so that onSelected can assign it, and the assignment writes
            // followAnchorDelegate.value through the delegate.
            var anchor by followAnchorDelegate
            SettingsChoice(
                label = "Spoken sentence",
                options = listOf(
                    ReaderFollowAnchor.TOP to "Top",
                    ReaderFollowAnchor.CENTRE to "Centred",
                ),
                selected = anchor,
                description = "Where the sentence being read is kept in the reader and home-screen " +
                    "widget. Top shows the most unread text; centred keeps your eyes still, at " +
                    "the cost of half a screen of what is coming.",
                onSelected = {
                    anchor = it
                    preferences.setFollowAnchor(it)
                },
            )

            // In onSelected the state and the preference are both set before reprojectFootnotes
            // runs, so the re-render is started only after the new mode is saved.
            var footnotes by footnoteHandlingDelegate
            // Each pair maps an enum value to its on-screen label, and the list order is the order
            // the options appear in.
            SettingsChoice(
                label = "Footnotes",
                options = listOf(
                    FootnoteHandling.AFTER_SENTENCE to "After sentence",
                    FootnoteHandling.AT_MARKER to "At marker",
                    FootnoteHandling.SKIP to "Skip",
                ),
                selected = footnotes,
                description = "A footnote marker in the middle of a sentence is read as a stray " +
                    "number, and the notes at the foot of a page are read as if they were the " +
                    "next paragraph. After sentence keeps the note but waits for the clause to " +
                    "finish; Skip drops the notes entirely. Changing this re-renders the current " +
                    "reading.",
                onSelected = {
                    footnotes = it
                    preferences.setFootnoteHandling(it)
                    // Re-renders the current reading with the new footnote handling.
                    viewModel.reprojectFootnotes()
                },
            )
        }
    }
}
