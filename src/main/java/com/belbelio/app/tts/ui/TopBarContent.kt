/*
 * Builds the app's top bar as a callable object. Constructing it captures the bar height, the
 * content source, the view model, three navigation callbacks and a Context, and calling it emits a
 * Material 3 TopAppBar. The bookmarks, queue and settings buttons forward straight to their
 * callbacks. The edit and open-document buttons go through the view model instead, and the edit
 * button appears only for full-text content.
 */
package com.belbelio.app.tts.ui

import android.content.Context
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belbelio.app.R
import com.belbelio.app.app.ui.MainAction
import com.belbelio.app.app.ui.MainViewModel
import d2.e_2

/**
 * Keeps no Compose state of its own, so each recomposition reads the constructor values and a new
 * instance is needed to change them.
 */
class TopBarContent(
    private val topBarHeight: Float,
    private val contentSource: ContentSource,
    private val viewModel: MainViewModel,
    private val onOpenBookmarks: () -> Unit,
    private val onOpenPlaybackQueue: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val context: Context,
) {

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The status-bar padding sits outside the fixed height, so topBarHeight 56f under a 24dp
        // status bar gives an 80dp bar. Zero windowInsets keep TopAppBar from adding that inset a
        // second time.
        TopAppBar(
            title = { Text(stringResource(R.string.app_name)) },
            modifier = Modifier.statusBarsPadding().height(topBarHeight.dp),
            actions = {
                if (contentSource == ContentSource.FULL_TEXT_TTS) {
                    // Only content from the full-text source can be edited, so other sources show
                    // one fewer action.
                    IconButton(onClick = { viewModel.editCurrentSource() }) {
                        Icon(Icons.Filled.Edit, "Edit source text")
                    }
                }
                IconButton(onClick = onOpenBookmarks) {
                    Icon(Icons.Filled.BookmarkBorder, "Bookmarks")
                }
                IconButton(onClick = onOpenPlaybackQueue) {
                    Icon(Icons.AutoMirrored.Filled.QueueMusic, "Open playback queue")
                }
                IconButton(
                    onClick = {
                        e_2.q()
                        viewModel.onAction(context, MainAction.TriggerDocumentPicker)
                    }
                ) {
                    Icon(Icons.Filled.FolderOpen, "Load Document/Text")
                }
                IconButton(onClick = onOpenSettings) {
                    Icon(Icons.Filled.Settings, "Open settings")
                }
            },
            windowInsets = WindowInsets(0, 0, 0, 0)
        )
    }
}
