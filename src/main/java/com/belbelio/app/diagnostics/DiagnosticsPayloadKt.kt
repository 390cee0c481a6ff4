/*
 * Payload helpers: gzip that wipes its input, AES-GCM encryption with a 128-bit tag, and lowercase
 * hex SHA-256 digests.
 */
@file:JvmName("DiagnosticsPayloadKt")

package com.belbelio.app.diagnostics

import java.security.MessageDigest
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Gzips [bytes] and wipes them afterwards, whether or not compression succeeds. */
internal fun gzip(bytes: ByteArray): ByteArray {
    return ByteArrayOutputStream().use { output ->
        try {
            GZIPOutputStream(output).use { it.write(bytes) }
            // Read only after use has closed the gzip stream, so its trailer is already written.
            output.toByteArray()
        } finally {
            bytes.fill(0)
        }
    }
}

internal fun aesGcm(bytes: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray =
    Cipher.getInstance("AES/GCM/NoPadding").run {
        init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, nonce),
        )
        // doFinal returns the ciphertext with the 16-byte tag appended.
        doFinal(bytes)
    }

internal fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
    .digest(bytes)
    .hex()

/**
 * Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters.
 */
private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
