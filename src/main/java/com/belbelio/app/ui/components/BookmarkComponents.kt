/*
 * Shows a searchable list of bookmarks in which a row opens its bookmark, or asks through its
 * overflow menu to edit or remove it. BookmarkList holds the search query and two nullable states
 * that name the bookmark being edited or removed. A row's menu only sets one of these states. The
 * matching dialog, drawn after the list, calls onSave or onDelete on confirm, and clears the state
 * on confirm, cancel or dismiss. The filter runs again on every recomposition, and
 * EmptyBookmarksMessage takes the list's place when nothing is left.
 */
package com.belbelio.app.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belbelio.app.domain.model.Bookmark

/** Rows are keyed by bookmark id, so an edited bookmark keeps its row. */
fun bookmarkKey(bookmark: Bookmark): Any = bookmark.id

/**
 * Starts the search at the empty string, which the filter in BookmarkList treats as "show every
 * bookmark".
 */
internal fun createQueryState(): MutableState<String> = mutableStateOf("")

/**
 * The bookmark list with a search field. A row's menu opens, edits or removes its bookmark; edit
 * and remove each go through a dialog, and only the dialog's confirm button calls onSave/onDelete.
 */
@Composable
fun BookmarkList(
    bookmarks: List<Bookmark>,
    onSelect: (Bookmark) -> Unit,
    onDelete: (Bookmark) -> Unit,
    onSave: (Bookmark, String, String) -> Unit = { _, _, _ -> },
    modifier: Modifier = Modifier,
) {
    // Held with remember, so the query lasts across recompositions of this list but starts again
    // empty when the composable leaves the composition.
    var query by remember { createQueryState() }
    var editing by remember { mutableStateOf<Bookmark?>(null) }
    var deleting by remember { mutableStateOf<Bookmark?>(null) }
    // A bookmark stays when the query is blank or when its title, excerpt or note contains the
    // query, ignoring case; for example "RIV" keeps a bookmark titled "The river".
    val shown = bookmarks.filter {
        query.isBlank() || it.title.contains(query, ignoreCase = true) ||
            it.excerpt.contains(query, ignoreCase = true) || it.note.contains(query, ignoreCase = true)
    }
    Column(modifier = modifier) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            label = { Text("Search bookmarks") },
            singleLine = true,
        )
        // The same message covers both an empty bookmark list and a query that matches nothing.
        if (shown.isEmpty()) {
            EmptyBookmarksMessage()
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keying by id lets a row and its remembered menu state stay with their bookmark
                // when the filter or an edit moves it.
                items(shown, key = ::bookmarkKey) { bookmark ->
                    BookmarkRow(
                        bookmark = bookmark,
                        onClick = { onSelect(bookmark) },
                        onEdit = { editing = bookmark },
                        onDelete = { deleting = bookmark },
                    )
                }
            }
        }
    }
    // The dialog sits outside the Column and opens whenever a row's Edit sets editing; it shows on
    // top of the list and filter.
    editing?.let { bookmark ->
        var title by remember(bookmark.id) { mutableStateOf(bookmark.title) }
        // The second field edits the note only, not the excerpt, even though a row can show the
        // excerpt when the note is blank.
        var text by remember(bookmark.id) { mutableStateOf(bookmark.note) }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text("Edit bookmark") },
            text = {
                Column {
                    OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("Title") })
                    OutlinedTextField(value = text, onValueChange = { text = it }, label = { Text("Note") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    onSave(bookmark, title, text)
                    editing = null
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("Cancel") } },
        )
    }
    // The title is shown so the user can see which bookmark will go; only Remove calls onDelete,
    // and cancel or dismiss just clear deleting.
    deleting?.let { bookmark ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Remove bookmark?") },
            text = { Text(bookmark.title) },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(bookmark)
                    deleting = null
                }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } },
        )
    }
}

/** One bookmark: a tap opens it; the menu offers Open, Edit and Remove, and closes after each. */
@Composable
fun BookmarkRow(
    bookmark: Bookmark,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // Each row has its own menu flag, so opening one row's menu leaves the others closed.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text column takes all the width the menu button leaves, which keeps the button at
        // the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(bookmark.title, style = MaterialTheme.typography.titleMedium)
            // The note wins over the excerpt, and when both are blank the row shows its title
            // alone.
            val detail = bookmark.note.ifBlank { bookmark.excerpt }
            if (detail.isNotBlank()) {
                Text(
                    detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                )
            }
        }
        // The Box gives the dropdown the icon button as its anchor.
        Box {
            IconButton(onClick = { menuOpen = true }) {
                Icon(Icons.Filled.MoreVert, contentDescription = "Bookmark actions")
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Each item closes the menu before it runs its callback, so the menu is already
                // shut when the edit or remove dialog opens.
                DropdownMenuItem(text = { Text("Open") }, onClick = { menuOpen = false; onClick() })
                DropdownMenuItem(text = { Text("Edit") }, onClick = { menuOpen = false; onEdit() })
                DropdownMenuItem(text = { Text("Remove") }, onClick = { menuOpen = false; onDelete() })
            }
        }
    }
}

/**
 * Shown in place of the list; the caller's modifier comes first and then gets 16dp padding.
 */
@Composable
fun EmptyBookmarksMessage(modifier: Modifier = Modifier) {
    Text(
        "No bookmarks",
        modifier = modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
