package com.belbelio.app.diagnostics

import java.math.BigInteger
import java.security.SecureRandom
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * NIP-59 gift wrap of a NIP-17 private message: the unsigned rumor is sealed (kind 13) with NIP-44
 * and signed by the sender, and the seal is wrapped (kind 1059) with NIP-44 under a one-time key,
 * addressed to the recipient.
 */
internal object NostrGiftWrap {
    const val SEAL_KIND = 13
    const val GIFT_WRAP_KIND = 1059

    /** NIP-59: seal and wrap times lie up to two days in the past, so they do not tell the send time. */
    private const val MAX_TIME_SHIFT_SECONDS = 2 * 24 * 60 * 60

    /** A Nostr event as it is sent; a rumor has no signature. */
    class Event(
        val id: String,
        val pubkey: String,
        val createdAt: Long,
        val kind: Int,
        val tags: List<List<String>>,
        val content: String,
        val sig: String?,
    ) {
        fun json(): String = buildJsonObject {
            put("id", id)
            put("pubkey", pubkey)
            put("created_at", createdAt)
            put("kind", kind)
            put("tags", tagsJson(tags))
            put("content", content)
            sig?.let { put("sig", it) }
        }.toString()
    }

    /** An unsigned event of [secret]'s public key, with its NIP-01 id. */
    fun rumor(secret: ByteArray, kind: Int, content: String, tags: List<List<String>>, createdAt: Long): Event {
        val pubkey = Secp256k1.publicKey(secret).toHex()
        return Event(eventId(pubkey, createdAt, kind, tags, content).toHex(), pubkey, createdAt, kind, tags, content, null)
    }

    /** An event signed by [secret] (BIP-340 over its NIP-01 id). */
    fun sign(secret: ByteArray, kind: Int, content: String, tags: List<List<String>>, createdAt: Long): Event {
        val pubkey = Secp256k1.publicKey(secret).toHex()
        val id = eventId(pubkey, createdAt, kind, tags, content)
        return Event(id.toHex(), pubkey, createdAt, kind, tags, content, Secp256k1.sign(secret, id))
    }

    /** Seals [rumor] with [senderSecret] and wraps the seal under a fresh one-time key for [recipient]. */
    fun wrap(rumor: Event, senderSecret: ByteArray, recipient: String, now: Long, random: SecureRandom): Event {
        val seal = sign(
            senderSecret,
            SEAL_KIND,
            Nip44.encrypt(rumor.json(), senderSecret, recipient, ByteArray(32).also(random::nextBytes)),
            emptyList(),
            now - random.nextInt(MAX_TIME_SHIFT_SECONDS),
        )
        val oneTime = newSecret(random)
        try {
            return sign(
                oneTime,
                GIFT_WRAP_KIND,
                Nip44.encrypt(seal.json(), oneTime, recipient, ByteArray(32).also(random::nextBytes)),
                listOf(listOf("p", recipient)),
                now - random.nextInt(MAX_TIME_SHIFT_SECONDS),
            )
        } finally {
            oneTime.fill(0)
        }
    }

    /** A random secret key: 32 bytes in 1 until n. */
    fun newSecret(random: SecureRandom): ByteArray {
        while (true) {
            val secret = ByteArray(32).also(random::nextBytes)
            val value = BigInteger(1, secret)
            if (value.signum() > 0 && value < Secp256k1.n) return secret
        }
    }

    /** SHA-256 of the NIP-01 array [0, pubkey, created_at, kind, tags, content]. */
    private fun eventId(pubkey: String, createdAt: Long, kind: Int, tags: List<List<String>>, content: String): ByteArray =
        sha256(
            JsonArray(
                listOf(JsonPrimitive(0), JsonPrimitive(pubkey), JsonPrimitive(createdAt), JsonPrimitive(kind), tagsJson(tags), JsonPrimitive(content)),
            ).toString().toByteArray(Charsets.UTF_8),
        )

    private fun tagsJson(tags: List<List<String>>) = JsonArray(tags.map { tag -> JsonArray(tag.map(::JsonPrimitive)) })
}
