/*
 * Routes outside input to MainViewModel as actions. Each incoming intent is classified into at
 * most one action. The view model asks for pickers through its three event flows, and the activity
 * launches them here. Their URIs return as actions through the companion functions. The Compose
 * tree shares the same view model through NavigationRoot.
 */
package com.belbelio.app.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.compose.rememberNavController
import com.belbelio.app.app.navigation.NavigationRoot
import com.belbelio.app.app.ui.MainAction
import com.belbelio.app.app.ui.MainViewModel
import com.belbelio.app.ui.designsystem.VocaTheme
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.compose.KoinContext

class MainActivity : ComponentActivity() {
    private val mainViewModel: MainViewModel by viewModel()

    /**
     * Registered as field initializers, before the activity reaches STARTED, as
     * registerForActivityResult requires.
     */
    private val documentPicker = registerForActivityResult(ActivityResultContracts.OpenDocument(), MainActivityUriCallback(this, 0))
    private val mp3Picker = registerForActivityResult(ActivityResultContracts.GetContent(), MainActivityUriCallback(this, 1))
    private val jsonPicker = registerForActivityResult(ActivityResultContracts.GetContent(), MainActivityUriCallback(this, 2))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            // Collectors run only while the activity is at least STARTED and restart on each
            // start, so pickers open only while it is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { mainViewModel.openDocumentPickerEvent.collect { documentPicker.launch(arrayOf("application/pdf", "text/*")) } }
                launch { mainViewModel.openMp3PickerEvent.collect { mp3Picker.launch("audio/*") } }
                launch { mainViewModel.openJsonPickerEvent.collect { jsonPicker.launch("application/json") } }
            }
        }
        setContent {
            KoinContext {
                VocaTheme {
                    NavigationRoot(navController = rememberNavController(), mainViewModel = mainViewModel)
                }
            }
        }
        // Only on first creation, so a recreated activity does not handle its launch intent again.
        if (savedInstanceState == null) handleIncomingIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later reads of intent return it.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    // Shared text, URLs, Nostr references and opened files reach the view model as the actions that take them.
    private fun handleIncomingIntent(intent: Intent?) {
        val action = when (intent?.action) {
            Intent.ACTION_SEND -> {
                val stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
                val text = intent.getStringExtra(Intent.EXTRA_TEXT)
                when {
                    // When shouldPreferDocumentStream holds for the stream's presence and the
                    // intent's MIME type, the stream is processed and any text is ignored.
                    SharedContentClassifier.shouldPreferDocumentStream(stream != null, intent.type) -> MainAction.ProcessUri(stream!!)
                    // Non-blank text is tried first as a Nostr reference, then as a web URL, which
                    // is normalized before sending; anything else goes as plain text.
                    text.isNullOrBlank() -> null
                    else -> SharedContentClassifier.nostrReference(text)?.let { MainAction.ProcessSharedNostrReference(it) }
                        ?: if (SharedContentClassifier.isWebUrl(text)) MainAction.ProcessSharedUrl(SharedContentClassifier.normalizeWebUrl(text))
                        else MainAction.ProcessSharedText(text)
                }
            }
            Intent.ACTION_VIEW -> intent.data?.let { uri ->
                when {
                    // The web scheme check comes first, so such a URI never goes as a Nostr
                    // reference; URIs matching neither check are processed as files.
                    SharedContentClassifier.isWebScheme(uri.scheme) -> MainAction.ProcessSharedUrl(uri.toString())
                    // Relies on nostrReference returning a value whenever isNostrReference accepts
                    // the same string.
                    SharedContentClassifier.isNostrReference(uri.toString()) ->
                        MainAction.ProcessSharedNostrReference(SharedContentClassifier.nostrReference(uri.toString())!!)
                    else -> MainAction.ProcessUri(uri)
                }
            }
            else -> null
        }
        // A VIEW without data, blank shared text or any other intent action sends nothing.
        action?.let(mainViewModel::onAction)
    }

    companion object {
        /**
         * Static entry points for picker results: a null URI, as a cancelled picker returns, is
         * ignored, and the rest is forwarded as an action.
         */
        @JvmStatic
        fun onDocumentPicked(activity: MainActivity, uri: Uri?) {
            uri?.let { activity.mainViewModel.onAction(MainAction.ProcessSelectedDocument(it)) }
        }

        @JvmStatic
        fun onMp3Picked(activity: MainActivity, uri: Uri?) {
            uri?.let { activity.mainViewModel.onAction(MainAction.Mp3FileSelectedForPair(it)) }
        }

        @JvmStatic
        fun onJsonPicked(activity: MainActivity, uri: Uri?) {
            uri?.let { activity.mainViewModel.onAction(MainAction.JsonFileSelectedForPair(it)) }
        }
    }
}
