/*
 * Adds a bookmark action to text selection in Compose. ReaderSelectionContainer wraps its content
 * in a SelectionContainer and supplies its own clipboard, text toolbar and a registry of text
 * layouts. Each text that uses selectionBookmarkLayout registers its layout, coordinates and start
 * offset in that registry for as long as it is composed. When the toolbar callback receives the
 * selected string and a rect, the container finds the on-screen match of the selection's first
 * word that lies nearest that rect. It turns that match into an offset in the whole text, and
 * selectionBookmarkAt maps the offset to a sentence index.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextLayoutResult
import com.belbelio.app.tts.domain.model.TextRange
import com.belbelio.app.tts.domain.util.SentenceParser
import kotlin.math.abs

// Text layouts registered by selectionBookmarkLayout inside a ReaderSelectionContainer.
internal val LocalSelectionLayouts = staticCompositionLocalOf<MutableSet<SelectionLayout>?> { null }

@Composable
fun ReaderSelectionContainer(
    text: String,
    sentences: List<TextRange>,
    onBookmark: (ReaderSelectionBookmark) -> Unit,
    content: @Composable () -> Unit,
) {
    val clipboardManager = LocalClipboardManager.current
    val view = LocalView.current
    // Keyed on text, so a new text starts with an empty registry.
    val layouts = remember(text) { LinkedHashSet<SelectionLayout>() }
    // rememberUpdatedState lets the long-lived toolbar lambda read the latest callback and
    // sentences without recreating the toolbar.
    val save by rememberUpdatedState(onBookmark)
    val currentSentences by rememberUpdatedState(sentences)
    val clipboard = remember(clipboardManager) { SelectionClipboard(clipboardManager) }
    // A new toolbar is built when view, text or clipboard changes, and the DisposableEffect below
    // hides the old one.
    val toolbar = remember(view, text, clipboard) {
        BookmarkTextToolbar(view, clipboard) { selected, rect ->
            // Only the first word of the selection is searched for in the laid-out text.
            val needle = selected.trim().takeWhile { !it.isWhitespace() }
            // Gathers (global offset, distance) pairs from every registered layout and keeps the
            // one with the smallest distance; layouts that are not yet measured or are detached
            // add nothing.
            val nearest = layouts.flatMap { entry ->
                val layout = entry.layout ?: return@flatMap emptyList<Pair<Int, Float>>()
                val coordinates = entry.coordinates?.takeIf { it.isAttached }
                    ?: return@flatMap emptyList<Pair<Int, Float>>()
                val laidOut = layout.layoutInput.text.text
                buildList {
                    var index = 0
                    // A whitespace-only selection gives an empty needle, so no search runs,
                    // nearest stays null and nothing is saved.
                    while (needle.isNotEmpty() && index < laidOut.length) {
                        index = laidOut.indexOf(needle, index)
                        if (index < 0) {
                            break
                        }
                        val box = layout.getBoundingBox(index)
                        // Moves the layout-local box by the node's root offset before it is
                        // compared with rect.
                        val origin = coordinates.localToRoot(Offset.Zero)
                        // Vertical distance dominates so a match on the selection's line wins.
                        val distance = abs(origin.y + box.top - rect.top) * 1000f +
                            abs(origin.x + box.left - rect.left)
                        // entry.start turns a local index into a whole-text offset, e.g. start 120
                        // and index 5 give 125. For distance, a match 2px off vertically and 900px
                        // horizontally scores 2900, which beats one that is 40px off vertically
                        // (40000).
                        add((entry.start + index) to distance)
                        // Advancing by one also finds overlapping occurrences.
                        index++
                    }
                }
            }.minByOrNull { it.second }
            if (nearest != null) {
                selectionBookmarkAt(text, currentSentences, selected, nearest.first)?.let { save(it) }
            }
        }
    }
    // Hides the toolbar when it is replaced or when the container leaves composition.
    DisposableEffect(toolbar) {
        onDispose {
            toolbar.hide()
        }
    }
    // The SelectionContainer and the text inside it read the clipboard, toolbar and layout
    // registry from these locals.
    CompositionLocalProvider(
        LocalClipboardManager provides clipboard,
        LocalTextToolbar provides toolbar,
        LocalSelectionLayouts provides layouts,
    ) {
        SelectionContainer(content = content)
    }
}

/**
 * Entries keep the fixed order Copy, Bookmark, Select all, Cut, Paste and skip each null callback;
 * if every callback is null, the list is empty.
 */
fun readerSelectionToolbarActions(
    onCopyRequested: (() -> Unit)?,
    onBookmarkRequested: (() -> Unit)?,
    onSelectAllRequested: (() -> Unit)?,
    onCutRequested: (() -> Unit)?,
    onPasteRequested: (() -> Unit)?,
): List<ReaderSelectionToolbarAction> = buildList {
    if (onCopyRequested != null) {
        add(ReaderSelectionToolbarAction("Copy", onCopyRequested))
    }
    if (onBookmarkRequested != null) {
        add(ReaderSelectionToolbarAction("Bookmark", onBookmarkRequested))
    }
    if (onSelectAllRequested != null) {
        add(ReaderSelectionToolbarAction("Select all", onSelectAllRequested))
    }
    if (onCutRequested != null) {
        add(ReaderSelectionToolbarAction("Cut", onCutRequested))
    }
    if (onPasteRequested != null) {
        add(ReaderSelectionToolbarAction("Paste", onPasteRequested))
    }
}

fun selectionBookmarkAt(
    text: String,
    sentences: List<TextRange>,
    selected: String,
    offset: Int,
): ReaderSelectionBookmark? {
    // An empty text rejects every offset.
    if (selected.isBlank() || offset < 0 || offset >= text.length) {
        return null
    }
    // Fall back to parsing the text when the given sentences don't cover the offset.
    val index = sentences.indexOfFirst { it.start <= offset && offset < it.end }
        .takeIf { it >= 0 }
        ?: SentenceParser.parse(text).indexOfFirst { it.start <= offset && offset < it.end }
    // Ranges are start-inclusive and end-exclusive, so 10 until 20 covers offsets 10 to 19; -1
    // means neither source contains the offset.
    if (index < 0) {
        return null
    }
    // The bookmark keeps the whole text, while the excerpt is the trimmed selection cut to 500
    // characters.
    return ReaderSelectionBookmark(text, index, selected.trim().take(500))
}

/**
 * start is this layout's offset in the whole text; layout is a lambda so it can be read again
 * after each composition and each positioning.
 */
fun Modifier.selectionBookmarkLayout(
    start: Int,
    layout: () -> TextLayoutResult?,
): Modifier = composed {
    val registry = LocalSelectionLayouts.current
    // A new start creates a new entry, and the effect's onDispose removes the old one from the
    // registry.
    val entry = remember(registry, start) { SelectionLayout(start) }
    SideEffect {
        entry.layout = layout()
    }
    // Outside a ReaderSelectionContainer the registry is null, so registration is skipped.
    DisposableEffect(registry, entry) {
        registry?.add(entry)
        onDispose {
            registry?.remove(entry)
        }
    }
    // Stores the coordinates the toolbar needs for root-space positions and refreshes the layout,
    // which may only exist after measuring.
    onGloballyPositioned {
        entry.coordinates = it
        entry.layout = layout()
    }
}
