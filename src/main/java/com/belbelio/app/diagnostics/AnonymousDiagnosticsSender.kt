package com.belbelio.app.diagnostics

import com.belbelio.app.domain.reader.NostrCodec
import java.io.IOException
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Sends a diagnostics report to the recipient's NIP-17 inbox relays (its kind 10050 list). A short
 * report travels as one gift-wrapped chat message (kind 14); a long one is encrypted on the device,
 * uploaded, and a gift-wrapped file message (kind 15) carries its link and key. Each report is
 * sealed by a fresh key, never the user's account. Without a [recipientPubkey] nothing is sent.
 */
internal class AnonymousDiagnosticsSender(
    private val recipientPubkey: String? = null,
    private val transport: DiagnosticsTransport = OkHttpDiagnosticsTransport(),
    private val codec: DiagnosticsPayloadCodec = DiagnosticsPayloadCodec(),
    private val random: SecureRandom = SecureRandom(),
    private val now: () -> Long = { currentUnixSeconds() },
) {
    suspend fun send(report: String, note: String): Result<DiagnosticsRoute> {
        val recipient = recipientPubkey
            ?: return Result.failure(IllegalStateException("No recipient for diagnostics reports is configured."))
        val sender = NostrGiftWrap.newSecret(random)
        return try {
            val relays = inboxRelays(recipient)
            if (relays.isEmpty()) throw IOException("The report inbox could not be found.")
            val body = codec.body(note, report)
            val message = NostrGiftWrap.rumor(sender, CHAT_MESSAGE_KIND, body, listOf(listOf("p", recipient)), now())
            val messageBytes = message.json().toByteArray(Charsets.UTF_8).size
            // The sealed message must itself fit in the one NIP-44 payload of the gift wrap.
            if (messageBytes <= Nip44.MAX_PLAINTEXT_BYTES &&
                Nip44.encryptedChars(messageBytes) + SEAL_ENVELOPE_CHARS <= Nip44.MAX_PLAINTEXT_BYTES
            ) {
                deliver(message, sender, recipient, relays)
                Result.success(DiagnosticsRoute.DIRECT_MESSAGE)
            } else {
                deliver(uploadPointer(body, sender, recipient), sender, recipient, relays)
                Result.success(DiagnosticsRoute.ENCRYPTED_UPLOAD)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            sender.fill(0)
        }
    }

    /** The relays of the newest valid kind 10050 list of [recipient]. */
    private suspend fun inboxRelays(recipient: String): List<String> =
        transport.fetchInboxCandidates(recipient)
            .filter(NostrCodec::validateEvent)
            .maxByOrNull { it.createdAt }
            ?.tags.orEmpty()
            .filter(::isRelayTag)
            .map(::relayUrlOf)
            .distinct()

    /** Uploads the encrypted body and returns the file message that points to it. */
    private suspend fun uploadPointer(body: String, sender: ByteArray, recipient: String): NostrGiftWrap.Event {
        val payload = codec.encrypt(body)
        try {
            val uploader = NostrGiftWrap.newSecret(random)
            val authorization = try {
                NostrGiftWrap.sign(
                    uploader,
                    UPLOAD_AUTHORIZATION_KIND,
                    "Upload diagnostics",
                    listOf(
                        listOf("t", "upload"),
                        listOf("x", payload.ciphertextHash),
                        listOf("expiration", (now() + UPLOAD_AUTHORIZATION_SECONDS).toString()),
                    ),
                    now(),
                )
            } finally {
                uploader.fill(0)
            }
            val receipt = transport.upload(payload.ciphertext, payload.ciphertextHash, authorization)
            val host = httpsHostOf(receipt.url)
            if (host == null || host != httpsHostOf(transport.uploadServer)) {
                throw IOException("The report host returned a link outside it.")
            }
            return NostrGiftWrap.rumor(
                sender,
                FILE_MESSAGE_KIND,
                receipt.url,
                listOf(
                    listOf("p", recipient),
                    listOf("file-type", DIAGNOSTICS_BLOB_MEDIA_TYPE),
                    listOf("encryption-algorithm", "aes-gcm"),
                    listOf("decryption-key", payload.key.toHex()),
                    listOf("decryption-nonce", payload.nonce.toHex()),
                    listOf("x", payload.ciphertextHash),
                    listOf("ox", payload.compressedHash),
                    listOf("size", payload.ciphertext.size.toString()),
                ),
                now(),
            )
        } finally {
            payload.destroySecrets()
        }
    }

    /** Gift-wraps [rumor] and publishes it to every inbox relay; one acceptance is enough. */
    private suspend fun deliver(rumor: NostrGiftWrap.Event, sender: ByteArray, recipient: String, relays: List<String>) {
        val wrap = NostrGiftWrap.wrap(rumor, sender, recipient, now(), random)
        val accepted = coroutineScope { relays.map { async { transport.publish(it, wrap) } }.awaitAll() }
        if (accepted.none { it }) throw IOException("No inbox relay accepted the report.")
    }

    companion object {
        private const val CHAT_MESSAGE_KIND = 14
        private const val FILE_MESSAGE_KIND = 15
        private const val UPLOAD_AUTHORIZATION_KIND = 24242
        private const val UPLOAD_AUTHORIZATION_SECONDS = 300L

        /** The seal's JSON around its content (id, pubkey, time, kind, tags, signature) stays under this. */
        private const val SEAL_ENVELOPE_CHARS = 400

        @JvmStatic
        fun currentUnixSeconds(): Long = System.currentTimeMillis() / 1000

        private fun isRelayTag(tag: List<String>): Boolean = tag.size >= 2 && tag[0] == "relay"

        private fun relayUrlOf(tag: List<String>): String = tag[1]
    }
}
