/*
 * Runs one relay subscription over a WebSocket. When the socket opens, it sends a REQ frame that
 * carries the subscription id and the filter. Each EVENT frame for that id must pass size, kind,
 * author, id, content-length and NostrCodec validation checks before it is offered to the budget.
 * The events collected so far are passed to finish when the budget limit is hit, on the first
 * accepted match if completeOnFirstMatch is set, on EOSE, or when the socket closes. A CLOSED
 * frame or a socket failure finishes with an error instead.
 */
package com.belbelio.app.data.reader

import com.belbelio.app.domain.reader.NostrCodec
import com.belbelio.app.domain.reader.NostrEvent
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.io.IOException
import java.util.Locale
import kotlin.jvm.internal.Ref

internal class RelayEventListener(
    private val subscriptionId: String,
    private val filter: JsonObject,
    private val allowedKinds: Set<Int>,
    private val allowedAuthors: Set<String>,
    private val allowedIds: Set<String>,
    private val budget: NostrEventBudget,
    private val completeOnFirstMatch: Boolean,
    private val client: NostrRelayClient,
    private val continuation: CancellableContinuation<List<NostrEvent>>,
    private val socket: Ref.ObjectRef<WebSocket?>,
) : WebSocketListener() {
    override fun onOpen(
        webSocket: WebSocket,
        response: Response,
    ) {
        webSocket.send(
            JsonArray(
                listOf(
                    JsonPrimitive("REQ"),
                    JsonPrimitive(subscriptionId),
                    filter,
                )
            ).toString()
        )
    }

    override fun onMessage(
        webSocket: WebSocket,
        text: String,
    ) {
        // Frames longer than 1,200,000 characters are dropped before any JSON parsing.
        if (text.length > 1_200_000) return
        // Frames that are malformed or that are not a JSON array are ignored without any error.
        val message = runCatching { client.json.parseToJsonElement(text) }.getOrNull() as? JsonArray ?: return
        val type = (message.getOrNull(0) as? JsonPrimitive)?.content ?: return
        when (type) {
            "EVENT" -> {
                val id = (message.getOrNull(1) as? JsonPrimitive)?.content
                // Frames addressed to other subscriptions on the same socket are skipped.
                if (id != subscriptionId) return
                val payload = message.getOrNull(2) ?: return
                val event = runCatching { client.json.decodeFromJsonElement(NostrEvent.serializer(), payload) }.getOrNull() ?: return
                // An empty allow set means there is no restriction. Pubkeys and ids are lowercased
                // before the lookup, so the author and id sets must hold lowercase values.
                if (allowedKinds.isNotEmpty() && event.kind !in allowedKinds) return
                if (allowedAuthors.isNotEmpty() && event.pubkey.lowercase(Locale.ROOT) !in allowedAuthors) return
                if (allowedIds.isNotEmpty() && event.id.lowercase(Locale.ROOT) !in allowedIds) return
                // The content length limit depends on the event kind.
                if (event.content.length > NostrEventBudget.maxContentChars(event.kind)) return
                if (!NostrCodec.validateEvent(event)) return
                // The budget is charged with the raw frame length as well as the event itself.
                when (budget.offer(event, text.length)) {
                    NostrBudgetResult.LIMIT_REACHED -> finish(continuation, socket, Result.success(budget.events))
                    NostrBudgetResult.ADDED ->
                        if (completeOnFirstMatch) {
                            finish(continuation, socket, Result.success(budget.events))
                        }
                    NostrBudgetResult.IGNORED -> Unit
                }
            }
            "EOSE" -> {
                val id = (message.getOrNull(1) as? JsonPrimitive)?.content
                // End of stored events finishes the subscription successfully with whatever the
                // budget holds.
                if (id == subscriptionId) finish(continuation, socket, Result.success(budget.events))
            }
            "CLOSED" -> {
                val id = (message.getOrNull(1) as? JsonPrimitive)?.content
                if (id == subscriptionId) {
                    finish(continuation, socket, Result.failure(IOException("Relay closed the subscription.")))
                }
            }
        }
    }

    override fun onFailure(
        webSocket: WebSocket,
        error: Throwable,
        response: Response?,
    ) {
        // A transport failure turns into a failed Result, even if some events were already
        // collected.
        finish(continuation, socket, Result.failure(error))
    }

    override fun onClosed(
        webSocket: WebSocket,
        code: Int,
        reason: String,
    ) {
        // A normal close counts as success and returns the events gathered so far.
        finish(continuation, socket, Result.success(budget.events))
    }
}
