/*
 * When invoked, this handler cancels the WebSocket held in the shared reference, if one has been
 * set.
 */
package com.belbelio.app.data.reader

import okhttp3.WebSocket
import kotlin.jvm.internal.Ref

private class SocketCancelHandler(
    private val socket: Ref.ObjectRef<WebSocket?>,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        socket.element?.cancel()
    }
}
