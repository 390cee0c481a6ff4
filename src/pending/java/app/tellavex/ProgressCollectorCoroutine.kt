package app.tellavex

import events.CoroutineScopeHolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.onCompletion

/** Hands [progress] the holder's events as a flow and fails unless that flow was
 *  collected to completion. */
internal suspend fun ProgressCollectorCoroutine(progress: suspend (Flow<Any?>) -> Unit, total: CoroutineScopeHolder) {
    var collected = false
    // onCompletion also fires when collection ends by exception or cancellation. A flow from
    // consumeAsFlow can be collected only once.
    progress(total.channel.consumeAsFlow().onCompletion { collected = true })
    // If progress returns without collecting, or before collection finishes, the flag is still
    // false.
    if (!collected) throw IllegalStateException("You must collect the progress flow")
}
