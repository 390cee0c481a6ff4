package com.belbelio.app.diagnostics

import java.nio.ByteBuffer
import java.security.InvalidAlgorithmParameterException
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.ChaCha20ParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * NIP-44 v2 encryption with bounded payload sizes.
 */
internal object Nip44 {
    const val MAX_PLAINTEXT_BYTES = 65_535
    private const val MIN_PAYLOAD_CHARS = 132
    /**
     * 132 and 87472 are the Base64 lengths of 99 and 65603 bytes.
     */
    private const val MAX_PAYLOAD_CHARS = 87_472
    /**
     * 99 = 1 version + 32 nonce + 2 length + 32 minimum padding + 32 MAC.
     */
    private const val MIN_PAYLOAD_BYTES = 99
    /**
     * 65603 = 1 + 32 + 2 + 65536 + 32, where 65536 is padLength(65535).
     */
    private const val MAX_PAYLOAD_BYTES = 65_603
    /**
     * 32 key bytes, 12 nonce bytes and 32 MAC key bytes.
     */
    private const val DERIVED_KEY_BYTES = 76
    private const val CHACHA_KEY_START = 0
    private const val CHACHA_KEY_END = 32
    private const val CHACHA_NONCE_START = CHACHA_KEY_END
    private const val CHACHA_NONCE_END = 44
    private const val MAC_KEY_START = CHACHA_NONCE_END
    private const val MAC_KEY_END = 76
    private const val VERSION: Byte = 2

    /** Prefixes the plaintext with its big-endian length and zero-pads it to [padLength]. */
    private fun pad(plaintext: ByteArray): ByteArray {
        // The 2-byte length prefix cannot encode zero or more than 65535.
        require(plaintext.isNotEmpty() && plaintext.size <= MAX_PLAINTEXT_BYTES) {
            "NIP-44 message is outside Voca's bounded size"
        }
        val target = padLength(plaintext.size)
        // A new buffer is zero-filled and big-endian, so the bytes after the plaintext are the
        // padding.
        val padded = ByteBuffer.allocate(2 + target)
        // 65535 becomes -1 as a Short, but its bytes are still 0xFFFF, which decrypt reads back
        // unsigned.
        padded.putShort(plaintext.size.toShort())
        padded.put(plaintext)
        return padded.array()
    }

    /** Padded size: at least 32, rounded up to chunks of 32, or of an eighth of the next power of two past 256. */
    internal fun padLength(length: Int): Int {
        require(length > 0)
        if (length <= 32) return 32
        val predecessor = length - 1
        // 33 gives 64; 256 gives 256; 300 gives next power 512, chunk 64, result 320.
        val nextPowerOfTwo = Integer.highestOneBit(predecessor) shl 1
        val chunk = if (nextPowerOfTwo <= 256) 32 else nextPowerOfTwo / 8
        return chunk * (predecessor / chunk + 1)
    }

    /**
     * Runs [action] with the 76 derived bytes (32 ChaCha20 key ‖ 12 nonce ‖ 32 MAC key),
     * wiping them and the conversation key afterwards.
     */
    private inline fun <T> withDerivedKeys(
        secret: ByteArray,
        peerPubkey: String,
        nonce: ByteArray,
        action: (ByteArray) -> T,
    ): T {
        val conversationKey = conversationKey(secret, peerPubkey)
        try {
            val keys = hkdfExpand(ikm = conversationKey, info = nonce, length = DERIVED_KEY_BYTES)
            try {
                return action(keys)
            } finally {
                keys.fill(0)
            }
        } finally {
            // The outer finally wipes the conversation key even if expansion throws.
            conversationKey.fill(0)
        }
    }

    /**
     * NIP-44 v2 conversation key: HKDF-Extract of the ECDH shared secret with salt "nip44-v2".
     * @throws IllegalArgumentException if [peerPubkey] is not 32-byte hex.
     */
    fun conversationKey(secret: ByteArray, peerPubkey: String): ByteArray {
        require(peerPubkey.length == 64 && peerPubkey.all { c -> isHexDigit(c) }) { "NIP-44 peer public key must be 32-byte hex" }
        val sharedX = Secp256k1.ecdh(secret, hex(peerPubkey))
        return try { hkdfExtract(ikm = sharedX, salt = "nip44-v2".toByteArray(Charsets.UTF_8)) } finally { sharedX.fill(0) }
    }

    /** Encrypts [plaintext]; [nonce] must be 32 bytes. Returns Base64 of version ‖ nonce ‖ ciphertext ‖ mac. */
    fun encrypt(plaintext: String, secret: ByteArray, peerPubkey: String, nonce: ByteArray): String {
        require(nonce.size == 32)
        val plaintextBytes = plaintext.toByteArray(Charsets.UTF_8)
        // If pad rejects the size, the encoded plaintext is wiped before rethrowing.
        val padded = try {
            pad(plaintextBytes)
        } catch (exception: Throwable) {
            plaintextBytes.fill(0)
            throw exception
        }
        try {
            return withDerivedKeys(secret, peerPubkey, nonce) { keys ->
                val ciphertext = chacha20(
                    keys.copyOfRange(CHACHA_KEY_START, CHACHA_KEY_END),
                    keys.copyOfRange(CHACHA_NONCE_START, CHACHA_NONCE_END),
                    padded,
                )
                // The MAC covers the nonce and ciphertext, not the version byte.
                val mac = hmacSlice(keys, MAC_KEY_START, MAC_KEY_END, nonce + ciphertext)
                Base64.getEncoder().encodeToString(byteArrayOf(VERSION) + nonce + ciphertext + mac)
            }
        } finally {
            plaintextBytes.fill(0)
            padded.fill(0)
        }
    }

    /** Decrypts a NIP-44 payload to plaintext. @throws IllegalArgumentException on an unsupported version or MAC mismatch. */
    fun decrypt(payload: String, secret: ByteArray, peerPubkey: String): String {
        // Length is checked before decoding to bound allocation. '#' is never Base64.
        require(payload.length in MIN_PAYLOAD_CHARS..MAX_PAYLOAD_CHARS && !payload.contains('#')) { "Unsupported or oversized NIP-44 payload" }
        val raw = runCatching { Base64.getDecoder().decode(payload) }.getOrNull() ?: error("This is not a NIP-44 payload")
        require(raw.size in MIN_PAYLOAD_BYTES..MAX_PAYLOAD_BYTES && raw[0] == VERSION) { "Unsupported NIP-44 payload" }
        val nonce = raw.copyOfRange(1, 33)
        // The minimum size of 99 leaves at least 34 ciphertext bytes.
        val ciphertext = raw.copyOfRange(33, raw.size - 32)
        val mac = raw.copyOfRange(raw.size - 32, raw.size)
        var padded: ByteArray? = null
        try {
            // The MAC is compared in constant time before any decryption.
            return withDerivedKeys(secret, peerPubkey, nonce) { keys ->
                require(
                    MessageDigest.isEqual(
                        hmacSlice(keys, MAC_KEY_START, MAC_KEY_END, nonce + ciphertext),
                        mac,
                    ),
                ) {
                    "NIP-44 payload failed authentication"
                }
                padded = chacha20(
                    keys.copyOfRange(CHACHA_KEY_START, CHACHA_KEY_END),
                    keys.copyOfRange(CHACHA_NONCE_START, CHACHA_NONCE_END),
                    ciphertext,
                )
                val decrypted = requireNotNull(padded)
                val length = ((decrypted[0].toInt() and 0xff) shl 8) or (decrypted[1].toInt() and 0xff)
                // Padding must match padLength exactly, so payloads with truncated or excess
                // padding fail.
                require(length in 1..decrypted.size - 2 && decrypted.size - 2 == padLength(length)) {
                    "NIP-44 payload is not correctly padded"
                }
                String(decrypted, 2, length, Charsets.UTF_8)
            }
        } finally {
            padded?.fill(0)
        }
    }

    /** Exact Base64 length of a payload carrying [plaintextBytes] plaintext bytes. */
    fun encryptedChars(plaintextBytes: Int): Int {
        require(plaintextBytes in 1..MAX_PLAINTEXT_BYTES) { "NIP-44 plaintext is out of range" }
        val total = 1 + 32 + (2 + padLength(plaintextBytes)) + 32
        // One plaintext byte: 1 + 32 + 34 + 32 = 99 bytes, giving 132 characters.
        return 4 * ((total + 2) / 3)
    }
}

/** HKDF-Extract (RFC 5869) with HMAC-SHA256: the pseudorandom key for [ikm] under [salt]. */
private fun hkdfExtract(ikm: ByteArray, salt: ByteArray): ByteArray = hmac(salt, ikm)

/** HKDF-Expand (RFC 5869) with HMAC-SHA256 of the pseudorandom key [ikm] to [length] bytes. */
private fun hkdfExpand(ikm: ByteArray, info: ByteArray, length: Int): ByteArray {
    val out = ByteArray(length)
    var block = ByteArray(0)
    var filled = 0
    var counter = 1
    while (filled < length) {
        block = hmac(ikm, block + info + byteArrayOf(counter.toByte()))
        val take = minOf(block.size, length - filled)
        block.copyInto(out, filled, 0, take)
        filled += take
        counter++
    }
    return out
}

/**
 * ChaCha20 (RFC 8439) with a 12-byte nonce and counter 0; the same call encrypts and decrypts.
 * Android's provider (Conscrypt) takes the nonce as an IvParameterSpec, the JDK's only as a
 * ChaCha20ParameterSpec.
 */
private fun chacha20(key: ByteArray, nonce: ByteArray, data: ByteArray): ByteArray =
    Cipher.getInstance("ChaCha20").run {
        try {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce))
        } catch (unsupported: InvalidAlgorithmParameterException) {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "ChaCha20"), ChaCha20ParameterSpec(nonce, 0))
        }
        doFinal(data)
    }

/** HMAC-SHA256 of [data] keyed with keys[start until end]. */
private fun hmacSlice(keys: ByteArray, start: Int, end: Int, data: ByteArray): ByteArray =
    hmac(keys.copyOfRange(start, end), data)

private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
    Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256"))
        doFinal(data)
    }

private fun isHexDigit(c: Char): Boolean = c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'

/** Decodes even-length hex into bytes. */
private fun hex(value: String): ByteArray = value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
