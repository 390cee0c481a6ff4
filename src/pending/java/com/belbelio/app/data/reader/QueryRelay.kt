/*
 * Runs one Nostr subscription against a single relay over an OkHttp WebSocket and suspends until
 * the relay settles it. When the socket opens it sends a REQ frame. It takes EVENT frames carrying
 * its own subscription id, passes each through checked with the query's budget, and resumes on
 * EOSE, CLOSED, the first match, an unparsable frame or a socket failure. All of these outcomes go
 * through finish, which closes the socket and resumes at most once.
 */
package com.belbelio.app.data.reader

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.UUID
import kotlin.jvm.internal.Ref

internal suspend fun NostrRelayClient.queryRelayOnce(
  filter: JsonObject,
  relay: String,
  completeOnFirstMatch: Boolean,
): List<NostrEvent> {
  // The filter's kinds, authors and ids are pulled out for checked; entries that aren't
  // primitives, or kinds that aren't numbers, are dropped.
  val kinds = (filter["kinds"] as? JsonArray).orEmpty()
    .mapNotNull { (it as? JsonPrimitive)?.content?.toIntOrNull() }.toSet()
  val authors = (filter["authors"] as? JsonArray).orEmpty()
    .mapNotNull { (it as? JsonPrimitive)?.content?.lowercase() }.toSet()
  val ids = (filter["ids"] as? JsonArray).orEmpty()
    .mapNotNull { (it as? JsonPrimitive)?.content?.lowercase() }.toSet()
  // Fails with IllegalArgumentException before any socket is opened when the filter sets none of
  // the three fields.
  require(kinds.isNotEmpty() || authors.isNotEmpty() || ids.isNotEmpty()) {
    "Nostr queries must constrain kinds, authors or ids."
  }
  return suspendCancellableCoroutine { continuation ->
    val subId = UUID.randomUUID().toString().take(16)
    // One budget instance is shared by every event of this query.
    val budget = NostrEventBudget(100, 3_000_000)
    // The listener is built before newWebSocket returns, so the socket is reached through this
    // holder.
    val sessionRef = Ref.ObjectRef<WebSocket?>()
    fun finish(result: Result<List<NostrEvent>>) {
      // After a resume or a cancellation, later frames and failures do nothing.
      if (!continuation.isActive) return
      sessionRef.element?.close(1000, "done")
      continuation.resumeWith(result)
    }
    val listener = object : WebSocketListener() {
      private val events = mutableListOf<NostrEvent>()

      override fun onOpen(webSocket: WebSocket, response: Response) {
        check(webSocket.send(JsonArray(listOf(
          JsonPrimitive("REQ"),
          JsonPrimitive(subId),
          filter,
        )).toString()))
      }
      override fun onMessage(webSocket: WebSocket, text: String) {
        // A single frame that isn't a JSON array fails the whole query.
        val frame = runCatching { text.toJsonArray() }.getOrElse {
          finish(Result.failure(it))
          return
        }
        when (frame.firstString()) {
          "EVENT" -> {
            if (frame.stringAt(1) != subId) return
            val event = checked(
              frame.objectAt(2)?.toEvent() ?: error("Relay returned malformed event."),
              kinds, authors, ids, budget,
            ).getOrElse {
              finish(Result.failure(it))
              return
            }
            // With completeOnFirstMatch the first accepted event ends the query; otherwise events
            // collect until EOSE.
            if (completeOnFirstMatch) finish(Result.success(listOf(event))) else events += event
          }
          "EOSE" -> if (frame.stringAt(1) == subId) finish(Result.success(events))
          "CLOSED" -> if (frame.stringAt(1) == subId) {
            finish(Result.failure(IllegalStateException("Relay rejected the query.")))
          }
        }
      }
      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
        finish(Result.failure(t))
    }
    val request = Request.Builder().url(relay).build()
    sessionRef.element = client.newWebSocket(request, listener)
    // Cancellation only closes the socket; finish won't resume because the continuation is no
    // longer active.
    continuation.invokeOnCancellation {
      sessionRef.element?.close(1000, "cancelled")
    }
  }
}
