/*
 * Holds encryption results; destroySecrets zeroes key and nonce, leaving ciphertext and hashes
 * usable.
 */
package com.belbelio.app.diagnostics

internal class EncryptedDiagnosticsPayload(
    val ciphertext: ByteArray,
    val ciphertextHash: String,
    val compressedHash: String,
    val key: ByteArray,
    val nonce: ByteArray,
) {
    fun destroySecrets() {
        key.fill(0)
        nonce.fill(0)
    }
}
