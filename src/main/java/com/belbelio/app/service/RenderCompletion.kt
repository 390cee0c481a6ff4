package com.belbelio.app.service

/** Thread-safe first-result join for a render. */
internal class RenderCompletion {
    private var terminalResult: RenderResult? = null
    private val callbacks = mutableListOf<(RenderResult) -> Unit>()

    /** Returns callbacks to invoke only when this call installs the terminal
     *  result. Callers must invoke them after leaving synchronized state. */
    fun complete(result: RenderResult): List<(RenderResult) -> Unit>? = synchronized(this) {
        if (terminalResult != null) return null
        terminalResult = result
        callbacks.toList().also { callbacks.clear() }
    }

    /** Returns a terminal result or registers one optional receiver. A repeated
     *  call never replaces the receiver or invokes its predecessor. */
    fun join(callback: ((RenderResult) -> Unit)?): RenderResult? = synchronized(this) {
        terminalResult ?: run {
            callback?.let(callbacks::add)
            null
        }
    }
}
