/*
 * Makes repeatable Nostr identities and signed events for tests, plus helpers for NIP-19
 * references. hexBytes and tlv assemble a binary payload, and bech32 turns that payload into text,
 * with polymod supplying its checksum.
 */
package com.belbelio.app.testing

import com.belbelio.app.diagnostics.Secp256k1
import com.belbelio.app.domain.reader.sha256
import com.belbelio.app.domain.reader.toHex
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.ByteArrayOutputStream

/** A Nostr key pair made by the test, signing events the way NIP-01 defines them. */
class NostrKeys(seed: Int) {
    /**
     * A given seed always yields the same secret and pubkey across runs. Only the seed's low 8
     * bits are used, so seeds 1 and 257 give the same keys.
     */
    val secret = sha256(byteArrayOf(seed.toByte(), 7, 7))
    val pubkey: String = Secp256k1.publicKey(secret).toHex()

    /**
     * The id is the SHA-256 of the compact JSON array [0, pubkey, created_at, kind, tags,
     * content], and sig signs those id bytes. Changing any field therefore changes both id and
     * sig.
     */
    fun event(kind: Int, content: String, tags: List<List<String>> = emptyList(), createdAt: Long = 1_700_000_000L): JsonObject {
        val tagJson = JsonArray(tags.map { tag -> JsonArray(tag.map(::JsonPrimitive)) })
        val id = sha256(
            JsonArray(listOf(JsonPrimitive(0), JsonPrimitive(pubkey), JsonPrimitive(createdAt), JsonPrimitive(kind), tagJson, JsonPrimitive(content)))
                .toString().encodeToByteArray(),
        )
        return JsonObject(
            mapOf(
                "id" to JsonPrimitive(id.toHex()), "pubkey" to JsonPrimitive(pubkey), "created_at" to JsonPrimitive(createdAt),
                "kind" to JsonPrimitive(kind), "tags" to tagJson, "content" to JsonPrimitive(content),
                "sig" to JsonPrimitive(Secp256k1.sign(secret, id)),
            ),
        )
    }

    companion object {
        private const val ALPHABET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

        /**
         * Expects an even-length hex string. An odd trailing digit becomes a byte of its own, and
         * a non-hex pair throws NumberFormatException.
         */
        fun hexBytes(hex: String): ByteArray = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

        /** A TLV record for nevent / naddr references. */
        fun tlv(type: Int, value: ByteArray): ByteArray = byteArrayOf(type.toByte(), value.size.toByte()) + value

        /** Bech32 (NIP-19) encoding of [data] under [hrp]. */
        fun bech32(hrp: String, data: ByteArray): String {
            // Regroups 8-bit bytes into 5-bit values, most significant first. A 32-byte key has
            // 256 bits, giving 51 full groups plus one leftover bit, so 52 values.
            val values = ByteArrayOutputStream().let { out ->
                var acc = 0; var bits = 0
                data.forEach { byte ->
                    acc = (acc shl 8) or (byte.toInt() and 0xff); bits += 8
                    // acc keeps shifting left and loses high bits to Int overflow. Only the lowest
                    // bits+5 bits are ever read, so the lost bits are never needed.
                    while (bits >= 5) { bits -= 5; out.write((acc ushr bits) and 31) }
                }
                // Leftover bits are left-aligned and padded with zeros into one final value.
                if (bits > 0) out.write((acc shl (5 - bits)) and 31)
                out.toByteArray().map { it.toInt() }
            }
            // Each hrp character contributes its high bits, then a 0 separator, then its low 5
            // bits, as the checksum's prefix.
            val expanded = hrp.map { it.code ushr 5 } + 0 + hrp.map { it.code and 31 }
            // The six zeros reserve the places the checksum will occupy.
            val polymod = polymod(expanded + values + List(6) { 0 }) xor 1
            // Splits the 30-bit result into six 5-bit values, highest first, each mapped to a
            // character through ALPHABET.
            val checksum = List(6) { (polymod ushr (5 * (5 - it))) and 31 }
            return hrp + "1" + (values + checksum).joinToString("") { ALPHABET[it].toString() }
        }

        private fun polymod(values: List<Int>): Int {
            val generator = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)
            var checksum = 1
            values.forEach { value ->
                val top = checksum ushr 25
                checksum = ((checksum and 0x1ffffff) shl 5) xor value
                // For each of the 5 bits shifted out at the top, the matching generator constant
                // is folded back in.
                for (i in 0 until 5) if ((top ushr i) and 1 != 0) checksum = checksum xor generator[i]
            }
            return checksum
        }
    }
}
