package com.belbelio.app.tts.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Text content describing the accepted feed inputs. */
internal object FeedUrlFieldLabel : @Composable () -> Unit {
    /**
     * The text names the accepted input forms but performs no check on any input itself.
     */
    @Composable
    override fun invoke() { Text("HTTPS RSS/Atom URL, npub or nostr link") }
}
