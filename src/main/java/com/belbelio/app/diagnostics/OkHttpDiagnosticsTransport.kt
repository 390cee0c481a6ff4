/*
 * Queries Nostr relays and publishes to them over OkHttp WebSockets, and uploads encrypted bytes
 * to an HTTP server. fetchInboxCandidates runs queryOne against several discovery relays in
 * parallel and merges the inbox-list events each one returns. publish sends one EVENT frame and
 * waits for the relay's OK for that event. Both socket paths first pass the relay through
 * dialableTarget, and then use the same guard: an AtomicBoolean lets only one outcome resume the
 * coroutine, and an AtomicReference lets a listener cancel the socket it belongs to. upload
 * enqueues a PUT, and parseReceipt turns the response into an UploadReceipt or an IOException.
 */
package com.belbelio.app.diagnostics

import com.belbelio.app.data.reader.NostrRelayUrl
import com.belbelio.app.domain.reader.NostrEvent
import java.io.IOException
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.putJsonArray
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * [DiagnosticsTransport] over OkHttp: NIP-17 inbox discovery and event publishing over relay
 * WebSockets, and uploads of encrypted payloads to a Blossom server.
 */
internal class OkHttpDiagnosticsTransport(
    override val uploadServer: String = BLOSSOM_SERVER,
    private val discoveryRelays: List<String> = INBOX_DISCOVERY_RELAYS,
    private val isDialable: (String) -> Boolean = { NostrRelayUrl.isDialable(it) },
    private val client: OkHttpClient = defaultClient(),
) : DiagnosticsTransport {

    // Results from all relays are concatenated without removing duplicates. Each relay adds at
    // most MAX_INBOX_LISTS events, so three relays give at most 12.
    override suspend fun fetchInboxCandidates(pubkey: String): List<NostrEvent> {
        val filter = buildJsonObject {
            putJsonArray("kinds") { add(NIP17_INBOX_KIND) }
            putJsonArray("authors") { add(pubkey) }
            put("limit", JsonPrimitive(MAX_INBOX_LISTS))
        }
        return coroutineScope {
            // distinct runs before take, so repeated entries do not use up a slot. For example,
            // [a, a, b, c, d] queries a, b and c.
            discoveryRelays.asSequence()
                .distinct()
                .take(MAX_DISCOVERY_RELAYS)
                .map { relay ->
                    async {
                        // Each relay is isolated. A timeout or any non-cancellation exception
                        // yields an empty list for that relay, so one bad relay cannot fail the
                        // others.
                        try {
                            // When the timeout fires, queryOne is cancelled and its socket closed.
                            // Any events it had already collected are discarded, because the null
                            // result becomes emptyList.
                            withTimeoutOrNull(RELAY_TIMEOUT_MS) {
                                queryOne(relay, filter, pubkey)
                            } ?: emptyList()
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so that cancelling the caller ends the
                            // scope instead of being turned into an empty result.
                            throw e
                        } catch (e: Exception) {
                            emptyList()
                        }
                    }
                }
                .toList()
                .awaitAll()
                .flatten()
        }
    }

    // Returns false for a relay that is not dialable, a timeout, a socket failure or close, or an
    // OK carrying "false". It returns true only for an OK that carries this event's id and "true".
    override suspend fun publish(relay: String, event: NostrGiftWrap.Event): Boolean {
        val url = dialableTarget(relay) ?: return false
        val frame = buildJsonArray {
            add(JsonPrimitive("EVENT"))
            // The event JSON is parsed back into an element so the frame embeds it as an object
            // rather than as a quoted string.
            add(JSON.parseToJsonElement(event.json()))
        }.toString()
        return withTimeoutOrNull(RELAY_TIMEOUT_MS) {
            suspendCancellableCoroutine { continuation ->
                // A send failure or close resolves false exactly once; a success is decided
                // only by the relay's OK naming this event id.
                val settled = AtomicBoolean(false)
                val holder = AtomicReference<WebSocket>()
                fun settle(result: Boolean) {
                    if (settled.compareAndSet(false, true)) {
                        holder.get()?.cancel()
                        continuation.resume(result)
                    }
                }
                val listener = object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        webSocket.send(frame)
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Messages over 16,384 characters are dropped without parsing.
                        if (text.length > MAX_RELAY_MESSAGE_CHARS) return
                        val message = runCatching { JSON.parseToJsonElement(text) }.getOrNull()
                            as? JsonArray ?: return
                        // An OK for a different event id is ignored. A JSON boolean true has the
                        // content "true", so it settles as success.
                        if (message.str(0) == "OK" && message.str(1) == event.id) {
                            settle(message.str(2) == "true")
                        }
                    }

                    override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
                        settle(false)
                    }

                    // A close that comes after a success has no effect, because settled is already
                    // true.
                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        settle(false)
                    }
                }
                val socket = client.newWebSocket(Request.Builder().url(url).build(), listener)
                // holder is filled only after newWebSocket returns, so listener callbacks can run
                // before it is set.
                holder.set(socket)
                // Marking the call settled stops any later listener callback from resuming a
                // continuation that was already cancelled.
                continuation.invokeOnCancellation {
                    settled.set(true)
                    socket.cancel()
                }
                if (settled.get()) socket.cancel()
            }
        } ?: false
    }

    /**
     * Uploads [ciphertext] with a `Nostr` authorization header built from [authorization].
     */
    override suspend fun upload(ciphertext: ByteArray, sha256: String, authorization: NostrGiftWrap.Event): UploadReceipt {
        // The header value is the Base64 of the authorization event's UTF-8 JSON.
        val header = Base64.getEncoder().encodeToString(
            authorization.json().toByteArray(Charsets.UTF_8),
        )
        val request = Request.Builder()
            .url("$uploadServer/upload")
            .header("Authorization", "Nostr $header")
            .header("X-SHA-256", sha256)
            .header("X-Content-Type", "application/octet-stream")
            .put(ciphertext.toRequestBody("application/octet-stream".toMediaType()))
            .build()
        // There is no coroutine timeout here. The call is bounded by the client's 60-second
        // callTimeout, and cancelling the coroutine cancels the call.
        return suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Transport errors reach the caller as exceptions, unlike publish, which
                    // reports failure as false.
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // runCatching turns parseReceipt's IOExceptions into a failed resume, and use
                    // closes the response on every path.
                    continuation.resumeWith(runCatching {
                        response.use { parseReceipt(it) }
                    })
                }
            })
        }
    }

    // The checks run in order: 415 first, then any other non-2xx code, the declared length, the
    // actual length, a JSON object, and finally a required url. For example, a 413 response gives
    // "refused (413)".
    private fun parseReceipt(response: Response): UploadReceipt {
        if (response.code == 415) {
            throw IOException("Encrypted upload unsupported (415). Export diagnostics log in Settings instead.")
        }
        if (response.code !in 200..299) {
            throw IOException("The encrypted report upload was refused (${response.code}).")
        }
        // contentLength is -1 when the length is unknown, so this check passes and the size check
        // after reading applies instead.
        if (response.body?.contentLength()?.let { it > MAX_RECEIPT_BYTES } == true) {
            throw IOException("The report host returned an oversized receipt.")
        }
        val body = response.body!!.bytes()
        if (body.size > MAX_RECEIPT_BYTES) {
            throw IOException("The report host returned an oversized receipt.")
        }
        val json = runCatching {
            JSON.parseToJsonElement(body.toString(Charsets.UTF_8)) as? JsonObject
        }.getOrNull() ?: throw IOException("The report host returned an invalid receipt.")
        val url = json.str("url")
            ?: throw IOException("The report host returned a receipt with no URL.")
        return UploadReceipt(
            url = url,
            sha256 = json.str("sha256"),
            size = json.str("size")?.toLongOrNull(),
            type = json.str("type"),
        )
    }

    // Returns null when either the syntax check or the isDialable predicate rejects the relay.
    // Callers then return empty or false without opening a socket.
    private suspend fun dialableTarget(relay: String): String? =
        withContext(Dispatchers.IO) {
            NostrRelayUrl.syntax(relay)?.takeIf(isDialable)
        }

    private suspend fun queryOne(
        relay: String,
        filter: JsonObject,
        pubkey: String,
    ): List<NostrEvent> {
        val url = dialableTarget(relay) ?: return emptyList()
        return suspendCancellableCoroutine { continuation ->
            val subscriptionId = UUID.randomUUID().toString().take(16)
            val candidates = mutableListOf<NostrEvent>()
            // Every terminal outcome (EOSE, CLOSED, close, failure, cancellation) resolves once.
            val finished = AtomicBoolean(false)
            val holder = AtomicReference<WebSocket>()
            fun finish() {
                if (finished.compareAndSet(false, true)) {
                    holder.get()?.cancel()
                    continuation.resume(candidates.toList())
                }
            }
            val listener = object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send(buildJsonArray {
                        add(JsonPrimitive("REQ"))
                        add(JsonPrimitive(subscriptionId))
                        add(filter)
                    }.toString())
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (text.length > MAX_RELAY_MESSAGE_CHARS) return
                    val message = runCatching { JSON.parseToJsonElement(text) }.getOrNull()
                        as? JsonArray ?: return
                    // The handler returns early on any mismatch, and the when block ignores other
                    // message types such as NOTICE.
                    when (message.str(0)) {
                        "EVENT" -> {
                            // Events for another subscription id are ignored.
                            if (message.str(1) != subscriptionId) return
                            // Once four events have been accepted, the next matching EVENT ends
                            // the query without waiting for EOSE, and that event is dropped. For
                            // example, with six events the first four are kept and the fifth
                            // finishes.
                            if (candidates.size >= MAX_INBOX_LISTS) {
                                finish()
                                return
                            }
                            runCatching {
                                JSON.decodeFromJsonElement(
                                    NostrEvent.serializer(),
                                    message.getOrNull(2) ?: return,
                                )
                            }.getOrNull()?.let { event ->
                                if (
                                    event.kind == NIP17_INBOX_KIND &&
                                    event.pubkey.equals(pubkey, ignoreCase = true) &&
                                    event.tags.size <= MAX_INBOX_TAGS
                                ) {
                                    // Only events that decode and match the kind, the author
                                    // (compared case-insensitively) and the 64-tag cap are kept.
                                    // Malformed events are skipped silently.
                                    candidates += event
                                }
                            }
                        }
                        "EOSE", "CLOSED" -> if (message.str(1) == subscriptionId) finish()
                    }
                }

                override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
                    // Failure or close resolves with whatever was collected, not with an error, so
                    // a relay that drops the connection can still contribute events.
                    finish()
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    finish()
                }
            }
            val socket = client.newWebSocket(Request.Builder().url(url).build(), listener)
            holder.set(socket)
            continuation.invokeOnCancellation {
                finished.set(true)
                socket.cancel()
            }
            // This covers a finish that ran before holder was set, when its cancel found no socket
            // to act on.
            if (finished.get()) socket.cancel()
        }
    }

    // Returns null for a missing index, a non-primitive element, or JSON null.
    private fun JsonArray.str(index: Int) = (getOrNull(index) as? JsonPrimitive)?.contentOrNull

    // Returns null for a missing key, a non-primitive value, or JSON null.
    private fun JsonObject.str(key: String) = (get(key) as? JsonPrimitive)?.contentOrNull

    companion object {
        const val NIP17_INBOX_KIND = 10050
        const val BLOSSOM_SERVER = "https://blossom.jumble.social"
        val INBOX_DISCOVERY_RELAYS = listOf(
            "wss://nos.lol",
            "wss://relay.damus.io",
            "wss://relay.primal.net",
        )

        private const val MAX_DISCOVERY_RELAYS = 3
        private const val MAX_RELAY_MESSAGE_CHARS = 16_384
        /**
         * Sent as the REQ limit and also enforced locally in queryOne.
         */
        private const val MAX_INBOX_LISTS = 4
        private const val MAX_INBOX_TAGS = 64
        /**
         * Applied to each relay separately during discovery, and to the whole wait for OK when
         * publishing.
         */
        private const val RELAY_TIMEOUT_MS = 10_000L
        private const val MAX_RECEIPT_BYTES = 8 * 1024L
        /**
         * ignoreUnknownKeys lets NostrEvent decode relay events that carry fields it does not
         * declare.
         */
        private val JSON = Json { ignoreUnknownKeys = true }

        /** Bounded timeouts and no redirects. */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }
}
