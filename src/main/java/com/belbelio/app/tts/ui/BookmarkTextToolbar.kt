/*
 * Compose calls showMenu and hide. showMenu builds the action list and replaces any open action
 * mode with a new floating one, whose menu items are indexed into that list. The mode's destroy
 * callback resets the shared actionMode and status whenever the system or a click closes it.
 */
package com.belbelio.app.tts.ui

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus

/**
 * Selection toolbar of the reader: the usual text actions plus "Bookmark", shown as a floating
 * action mode over [view]. Bookmark copies the selection through [clipboard] and hands the copied
 * text, with the selection's bounds, to [onBookmark] instead of the system clipboard.
 */
internal class BookmarkTextToolbar(
    private val view: View,
    private val clipboard: SelectionClipboard,
    private val onBookmark: (String, Rect) -> Unit,
) : TextToolbar {
    private var actionMode: ActionMode? = null

    override var status: TextToolbarStatus = TextToolbarStatus.Hidden
        private set

    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
    ) {
        // Bookmark is offered only when Compose supplies a copy action, since the bookmark reuses
        // it.
        val actions = readerSelectionToolbarActions(
            onCopyRequested = onCopyRequested,
            onBookmarkRequested = onCopyRequested?.let { captureSelection(it, rect) },
            onSelectAllRequested = onSelectAllRequested,
            onCutRequested = onCutRequested,
            onPasteRequested = onPasteRequested,
        )
        // Finishing the old mode runs its onDestroyActionMode, which sets status to Hidden, so
        // Shown is set only after it.
        actionMode?.finish()
        status = TextToolbarStatus.Shown
        actionMode = view.startActionMode(
            object : ActionMode.Callback2() {
                override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                    // Each item's id is its index in actions, which onActionItemClicked uses to
                    // find the action again.
                    actions.forEachIndexed { index, action ->
                        menu.add(0, index, index, action.title)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                    }
                    return true
                }

                // false: the menu built at creation is kept as is.
                override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

                override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                    actions.getOrNull(item.itemId)?.perform?.invoke()
                    // Every click, whether it found an action or not, closes the toolbar.
                    mode.finish()
                    return true
                }

                override fun onDestroyActionMode(mode: ActionMode) {
                    actionMode = null
                    status = TextToolbarStatus.Hidden
                }

                override fun onGetContentRect(mode: ActionMode, view: View, outRect: android.graphics.Rect) {
                    // Positions the floating toolbar next to the selection, truncating its float
                    // bounds to whole pixels.
                    outRect.set(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
                }
            },
            ActionMode.TYPE_FLOATING,
        )
    }

    override fun hide() {
        // Status is set here too, since onDestroyActionMode does not run when no mode is open.
        status = TextToolbarStatus.Hidden
        actionMode?.finish()
        actionMode = null
    }

    // Runs the copy action with the clipboard diverted, so the selected text reaches the bookmark.
    private fun captureSelection(copy: () -> Unit, rect: Rect): () -> Unit = {
        clipboard.capture(copy) { text -> bookmarkSelection(rect, text) }
    }

    private fun bookmarkSelection(rect: Rect, text: String) {
        onBookmark(text, rect)
    }
}
