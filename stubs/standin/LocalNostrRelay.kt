// Stand-in: a small Nostr relay (NIP-01) on 127.0.0.1 for runs and tests without the network. It keeps
// the events it is given or sent, answers REQ with the stored events that match the filters, then
// EOSE, acknowledges EVENT with OK, and stops a subscription on CLOSE. WebSocket through okhttp's
// mockwebserver; pass an SSLSocketFactory to serve wss://.
package standin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLSocketFactory

class LocalNostrRelay(tls: SSLSocketFactory? = null) : Closeable {
    private val server = MockWebServer()
    private val stored = CopyOnWriteArrayList<JsonObject>()

    /** Every EVENT a client published, in arrival order. */
    val published = CopyOnWriteArrayList<JsonObject>()

    init {
        if (tls != null) server.useHttps(tls, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                MockResponse().withWebSocketUpgrade(Session())
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val port: Int get() = server.port

    /** Adds an event (the JSON object of a signed event) to the relay's store. */
    fun store(event: JsonObject) {
        stored += event
    }

    override fun close() = server.shutdown()

    private inner class Session : WebSocketListener() {
        private val open = mutableSetOf<String>()

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = runCatching { Json.parseToJsonElement(text).jsonArray }.getOrNull() ?: return
            when (message.getOrNull(0)?.jsonPrimitive?.contentOrNull) {
                "REQ" -> {
                    val id = message.getOrNull(1)?.jsonPrimitive?.contentOrNull ?: return
                    // The id is only recorded here. Events stored or published later are never
                    // sent to an open subscription, whereas a NIP-01 relay streams them after
                    // EOSE.
                    open += id
                    val filters = message.drop(2).map { it.jsonObject }
                    val matches = filters.flatMap { filter ->
                        val hits = stored.filter { matches(filter, it) }
                            .sortedByDescending { it.long("created_at") }
                        filter["limit"]?.jsonPrimitive?.intOrNull?.let { hits.take(it) } ?: hits
                    }.distinctBy { it.string("id") }
                    matches.forEach { webSocket.send(JsonArray(listOf(JsonPrimitive("EVENT"), JsonPrimitive(id), it)).toString()) }
                    webSocket.send(JsonArray(listOf(JsonPrimitive("EOSE"), JsonPrimitive(id))).toString())
                }
                "EVENT" -> {
                    val event = message.getOrNull(1) as? JsonObject ?: return
                    // Unlike a NIP-01 relay, this checks nothing: the id and signature are not
                    // verified, replaceable kinds keep every version, a repeated event is stored
                    // again, and OK is always true.
                    published += event
                    stored += event
                    webSocket.send(
                        JsonArray(listOf(JsonPrimitive("OK"), event["id"] ?: JsonPrimitive(""), JsonPrimitive(true), JsonPrimitive(""))).toString(),
                    )
                }
                "CLOSE" -> message.getOrNull(1)?.jsonPrimitive?.contentOrNull?.let { open -= it }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onOpen(webSocket: WebSocket, response: Response) = Unit
    }

    private fun matches(filter: JsonObject, event: JsonObject): Boolean = filter.all { (key, value) ->
        when {
            key == "ids" -> event.string("id") in value.strings()
            key == "authors" -> event.string("pubkey") in value.strings()
            key == "kinds" -> event.long("kind").toString() in value.strings()
            key == "since" -> event.long("created_at") >= (value.jsonPrimitive.longOrNull ?: 0)
            key == "until" -> event.long("created_at") <= (value.jsonPrimitive.longOrNull ?: Long.MAX_VALUE)
            // Any tag name after # is matched, not only the single-letter tags that NIP-01
            // indexes.
            key.startsWith("#") -> {
                val name = key.drop(1)
                val wanted = value.strings()
                event["tags"]?.jsonArray.orEmpty().any { tag ->
                    val parts = tag.jsonArray
                    parts.getOrNull(0)?.jsonPrimitive?.contentOrNull == name &&
                        parts.getOrNull(1)?.jsonPrimitive?.contentOrNull in wanted
                }
            }
            else -> true
        }
    }

    private fun JsonElement.strings(): Set<String> = jsonArray.mapNotNull { it.jsonPrimitive.contentOrNull }.toSet()
    private fun JsonObject.string(key: String): String? = get(key)?.jsonPrimitive?.contentOrNull
    private fun JsonObject.long(key: String): Long = get(key)?.jsonPrimitive?.longOrNull ?: 0
}
