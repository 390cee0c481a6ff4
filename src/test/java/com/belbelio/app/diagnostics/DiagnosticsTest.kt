/*
 * These tests check the diagnostics log and the two ways a report leaves the device.
 * VocaDiagnostics is process-wide: a test turns on enabled and includeText, calls start() with the
 * current elapsed time, logs and exports, and stop() switches both flags off again.
 * AnonymousDiagnosticsSender finds the recipient's inbox relay from a kind 10050 list on the
 * discovery relay. It then either gift-wraps a short report as a message or uploads a long one
 * encrypted and gift-wraps its link and key. unwrap() and signedOpen() open what reached the inbox
 * using the recipient's key.
 */
package com.belbelio.app.diagnostics

import android.os.SystemClock
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import com.belbelio.app.domain.reader.NostrCodec
import com.belbelio.app.domain.reader.NostrEvent
import com.belbelio.app.testing.LocalNetwork
import com.belbelio.app.testing.NostrKeys
import com.belbelio.app.testing.NostrKeys.Companion.hexBytes
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import standin.LocalNostrRelay
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val discovery = LocalNostrRelay(LocalNetwork.serverTls)
    private val inbox = LocalNostrRelay(LocalNetwork.serverTls)
    /**
     * The recipient's pubkey addresses the reports, and its secret opens them in signedOpen().
     */
    private val recipient = NostrKeys(20)

    /** Upload endpoint: keeps the PUT body and answers a receipt naming [receiptHost]. */
    private var receiptHost = "upload.test"
    /**
     * The receipt's url ends in the SHA-256 hex of the bytes received, which ties the link to the
     * blob. clone() leaves the recorded body unread for takeRequest() later.
     */
    private val upload = MockWebServer().apply {
        useHttps(LocalNetwork.serverTls, false)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val sha = sha256(request.body.clone().readByteArray()).toHex()
                return MockResponse().setBody("""{"url":"https://$receiptHost/$sha","sha256":"$sha"}""")
            }
        }
    }
    /**
     * uploadServer names upload.test while the client is routed with upload.port, which directs
     * uploads to the mock server.
     */
    private val transport = OkHttpDiagnosticsTransport(
        uploadServer = "https://upload.test",
        discoveryRelays = listOf("wss://relay.test:${discovery.port}"),
        client = LocalNetwork.route(OkHttpDiagnosticsTransport.defaultClient(), httpsPort = upload.port),
    )

    /** FileProvider keeps its roots in a static map, holding the cache folder of an earlier test's app. */
    @Before
    fun forgetEarlierFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    @After
    fun stop() {
        VocaDiagnostics.enabled = false
        VocaDiagnostics.includeText = false
        discovery.close()
        inbox.close()
        upload.shutdown()
    }

    @Test
    fun recordedLogIsExportedThroughTheFileProviderWithAndWithoutDocumentText() {
        VocaDiagnostics.enabled = true
        VocaDiagnostics.includeText = true
        // As the settings switch starts it: event times count from start().
        VocaDiagnostics.start(SystemClock.elapsedRealtime())
        // Advancing the shadow clock by 250 ms makes the next log line start with 250.
        ShadowSystemClock.advanceBy(Duration.ofMillis(250))
        VocaDiagnostics.log("sentence", "index" to VocaDiagnostics.num(3), "text" to VocaDiagnostics.text("The pier is quiet."))
        fun exported(includeSource: Boolean): String {
            val file = File(File(context.cacheDir, "diagnostics").apply { mkdirs() }, "voca-diagnostics-$includeSource.txt")
            file.writeText(VocaDiagnostics.export(listOf("app" to "test"), includeSource))
            // The share target finds the file under the provider's diagnostics root. (Opening the stream
            // needs java.io opened to Robolectric, so the provider's size for it is compared instead.)
            val uri = FileProvider.getUriForFile(context, "com.belbelio.app.fileprovider", file)
            assertEquals("content://com.belbelio.app.fileprovider/diagnostics/${file.name}", uri.toString())
            context.contentResolver.query(uri, null, null, null, null)!!.use { row ->
                assertTrue(row.moveToFirst())
                assertEquals(file.length(), row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)))
            }
            return file.readText()
        }
        val plain = exported(false)
        // Without source, the text is reduced to its length: "The pier is quiet." has 18
        // characters, hence text=18chars, and the word pier must not appear.
        assertTrue(plain, "documentText: omitted" in plain && "\n250 sentence index=3 text=18chars" in plain)
        assertFalse(plain, "pier" in plain)
        val withText = exported(true)
        // With source, the same field is written in quotes and the header says INCLUDED.
        assertTrue(withText, "documentText: INCLUDED" in withText && "text=\"The pier is quiet.\"" in withText)
        // Turning text recording off forgets the captured sentence; its length stays.
        VocaDiagnostics.forgetCapturedSource()
        assertTrue("text=18chars" in exported(true))
    }

    @Test
    fun shortReportReachesTheInboxAsOneGiftWrappedMessage() = runBlocking {
        publishInboxList()
        // send() returns the route it took, and a short report yields DIRECT_MESSAGE.
        val route = AnonymousDiagnosticsSender(recipient.pubkey, transport).send("engine: test\n0 start", "Highlight lags").getOrThrow()
        assertEquals(DiagnosticsRoute.DIRECT_MESSAGE, route)
        val message = unwrap(inbox.published.single())
        assertEquals(14, message.getValue("kind").jsonPrimitive.int)
        // The rumor's content is the user's note, a blank line and -- on its own line, then the
        // report.
        assertEquals("Highlight lags\n\n--\nengine: test\n0 start", message.getValue("content").jsonPrimitive.content)
        assertEquals(0, upload.requestCount)
    }

    @Test
    fun longReportIsUploadedEncryptedAndItsLinkAndKeyGiftWrapped() = runBlocking {
        publishInboxList()
        // Three thousand numbered lines make the report long enough to take the upload route.
        val report = (1..3000).joinToString("\n") { "$it highlight lane=estimate gap=12" }
        val route = AnonymousDiagnosticsSender(recipient.pubkey, transport).send(report, "").getOrThrow()
        assertEquals(DiagnosticsRoute.ENCRYPTED_UPLOAD, route)
        val put = upload.takeRequest()
        val blob = put.body.readByteArray()
        // The Authorization header is "Nostr " followed by a base64 JSON event, whose kind is
        // checked.
        val authorization = Json.parseToJsonElement(
            Base64.getDecoder().decode(put.getHeader("Authorization")!!.removePrefix("Nostr ")).decodeToString(),
        ).jsonObject
        assertEquals(24242, authorization.getValue("kind").jsonPrimitive.int)

        val message = unwrap(inbox.published.single())
        assertEquals(15, message.getValue("kind").jsonPrimitive.int)
        // The link uses the upload server's host and the SHA-256 of the exact encrypted bytes,
        // matching the receipt the dispatcher built.
        assertEquals("https://upload.test/${sha256(blob).toHex()}", message.getValue("content").jsonPrimitive.content)
        val tags = message.getValue("tags").jsonArray.associate { tag ->
            tag.jsonArray[0].jsonPrimitive.content to tag.jsonArray[1].jsonPrimitive.content
        }
        // The key and nonce from the tags decrypt the blob with AES-GCM and a 128-bit tag. The
        // plaintext is gzip, which must inflate back to the report.
        val gzip = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(hexBytes(tags.getValue("decryption-key")), "AES"), GCMParameterSpec(128, hexBytes(tags.getValue("decryption-nonce"))))
            doFinal(blob)
        }
        assertEquals(report, GZIPInputStream(gzip.inputStream()).readBytes().decodeToString())
    }

    @Test
    fun sendFailsWithoutRecipientInboxOrAnUploadLinkOnTheServer() = runBlocking {
        // With a null recipient, sending fails before any relay is asked.
        assertTrue(AnonymousDiagnosticsSender(null, transport).send("report", "").isFailure)
        // No kind 10050 list of the recipient: there is nowhere to send.
        assertTrue(AnonymousDiagnosticsSender(recipient.pubkey, transport).send("report", "").isFailure)
        publishInboxList()
        // The receipt now names another host, so the upload's link is rejected. The empty
        // published list shows that nothing was wrapped.
        receiptHost = "elsewhere.test"
        assertTrue(AnonymousDiagnosticsSender(recipient.pubkey, transport).send("x".repeat(60_000), "").isFailure)
        assertTrue(inbox.published.isEmpty())
    }

    /**
     * Stores the recipient's kind 10050 list on the discovery relay, naming the inbox relay by its
     * port.
     */
    private fun publishInboxList() =
        discovery.store(recipient.event(10050, "", listOf(listOf("relay", "wss://inbox.test:${inbox.port}"))))

    /** Opens a gift wrap with the recipient's key: wrap (1059) → seal (13) → the rumor inside. */
    private fun unwrap(wrap: JsonObject): JsonObject {
        val seal = signedOpen(wrap, 1059)
        val rumor = signedOpen(seal, 13)
        // The seal's signer must be the author the rumor states.
        assertEquals(seal.getValue("pubkey"), rumor.getValue("pubkey"))
        return rumor
    }

    /**
     * Decodes the event and checks its kind and signature. It then decrypts the content with
     * Nip44, using the recipient's secret and the sender's pubkey, and parses the result as JSON.
     */
    private fun signedOpen(json: JsonObject, kind: Int): JsonObject {
        val event = Json.decodeFromJsonElement(NostrEvent.serializer(), json)
        assertEquals(kind, event.kind)
        assertTrue(NostrCodec.verifySignature(event.pubkey, event.id, event.sig))
        return Json.parseToJsonElement(Nip44.decrypt(event.content, recipient.secret, event.pubkey)).jsonObject
    }
}
