/*
 * Pulls shared text from an `ACTION_SEND` intent, trying `EXTRA_TEXT` first, then the first clip
 * item, then HTML converted through `ImportedDocumentText`, and sends web URLs and plain text to
 * separate queue calls.
 */
package com.belbelio.app.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.belbelio.app.domain.importing.ImportedDocumentText
import org.koin.android.ext.android.inject
import tracing.DebugTrace

// Share target: takes the `ACTION_SEND` text or web URL and hands it to the
// quiet queue ingest without showing any UI.
class AddToQueueActivity : ComponentActivity() {
    private val quietQueueIngest: QuietQueueIngest by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handles the share once (not again on re-creation), then finishes.
        if (savedInstanceState == null) takeShare(intent)
        finish()
    }

    private fun takeShare(intent: Intent?) {
        // Any other action, or a null intent, is ignored, and the activity still finishes in
        // onCreate.
        if (intent?.action != Intent.ACTION_SEND) return
        val text = sharedText(intent)
        if (text == null) {
            DebugTrace.log()
            return
        }
        // URLs are normalized before they are enqueued, while other text carries the optional
        // `EXTRA_SUBJECT`, which may be null.
        if (SharedContentClassifier.isWebUrl(text)) {
            quietQueueIngest.enqueueUrl(SharedContentClassifier.normalizeWebUrl(text))
        } else {
            quietQueueIngest.enqueueText(text, intent.getStringExtra(Intent.EXTRA_SUBJECT))
        }
    }

    private fun sharedText(intent: Intent): String? {
        val direct = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.trim()
        // Text that is blank or only whitespace counts as absent, because it is trimmed before the
        // empty check.
        if (!direct.isNullOrEmpty()) return direct

        val clip = intent.clipData
        if (clip != null && clip.itemCount > 0) {
            clip.getItemAt(0).text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let {
                return it
            }
        }

        // Reading the HTML extra is wrapped in runCatching, so a failure there yields null instead
        // of throwing.
        return runCatching { intent.getCharSequenceExtra(Intent.EXTRA_HTML_TEXT) }
            .getOrNull()
            ?.toString()
            ?.let { html ->
                ImportedDocumentText
                    .html(html.toByteArray(Charsets.UTF_8))
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            }
    }
}
