/*
 * Joins an optional message with a report, then gzips the UTF-8 body and AES-GCM encrypts it under
 * a fresh random key and nonce, returning both hashes and the secrets.
 */
package com.belbelio.app.diagnostics

import java.security.SecureRandom

internal class DiagnosticsPayloadCodec(
    private val random: SecureRandom = SecureRandom(),
) {
    fun body(message: String, report: String): String = buildString {
        // An empty message adds no separator, so the body is the report alone.
        if (message.isNotEmpty()) append(message).append("\n\n--\n")
        append(report)
    }

    fun encrypt(body: String): EncryptedDiagnosticsPayload {
        val key = ByteArray(32).also(random::nextBytes)
        val nonce = ByteArray(12).also(random::nextBytes)
        var compressed: ByteArray? = null
        return try {
            val plaintext = body.toByteArray(Charsets.UTF_8)
            // gzip wipes plaintext itself; compressed is wiped in finally, after its hash is
            // taken.
            compressed = gzip(plaintext)
            val ciphertext = aesGcm(compressed, key, nonce)
            EncryptedDiagnosticsPayload(
                ciphertext = ciphertext,
                ciphertextHash = digest(ciphertext),
                compressedHash = digest(compressed),
                key = key,
                nonce = nonce,
            )
        } catch (exception: Throwable) {
            key.fill(0)
            nonce.fill(0)
            throw exception
        } finally {
            compressed?.fill(0)
        }
    }
}
