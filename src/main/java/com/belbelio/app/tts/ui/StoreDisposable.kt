/*
 * Closes the pronunciation rule store when its disposable effect leaves composition, which ties
 * the store's lifetime to that effect.
 */
package com.belbelio.app.tts.ui

import androidx.compose.runtime.DisposableEffectResult
import com.belbelio.app.data.reader.PronunciationRuleStore

class StoreDisposable(private val store: PronunciationRuleStore) :
    DisposableEffectResult {
    override fun dispose() {
        store.close()
    }
}
