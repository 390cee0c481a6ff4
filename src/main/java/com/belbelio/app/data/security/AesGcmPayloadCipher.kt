/*
 * Seals text with AES-GCM under a key fetched from the supplied function on every call, producing
 * a self-describing blob: the shared header bytes, one IV-length byte, the IV, then ciphertext
 * with its GCM tag. Opening parses that layout in the same order, rejecting malformed input before
 * any decryption is attempted.
 */
package com.belbelio.app.data.security

import java.security.Key

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * AES-GCM implementation against an arbitrary key source.
 *
 * Output layout: MAGIC | ivLen (1 byte) | iv | ciphertext-and-GCM-tag.
 */
internal class AesGcmPayloadCipher(private val key: () -> Key) : PayloadCipher {

  override fun seal(plaintext: String): ByteArray {
    val cipher = Cipher.getInstance(TRANSFORMATION).apply {
      init(Cipher.ENCRYPT_MODE, key())
    }
    val sealed = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
    // No IV is passed to init, so the provider generates a fresh one; it must be stored in the
    // output because opening needs it.
    val iv = cipher.iv
    return ByteArray(MAGIC.size + 1 + iv.size + sealed.size).also { out ->
      var i = 0
      MAGIC.copyInto(out, destinationOffset = i); i += MAGIC.size
      // The IV length is written as a single byte, so opening can locate where the ciphertext
      // starts.
      out[i++] = iv.size.toByte()
      iv.copyInto(out, destinationOffset = i); i += iv.size
      sealed.copyInto(out, destinationOffset = i)
    }
  }

  override fun open(bytes: ByteArray): String? = runCatching {
    if (!hasHeader(bytes)) return@runCatching null
    // The byte is read as signed, so stored values above 127 become negative and fail the range
    // check below.
    val ivLen = bytes[MAGIC.size].toInt()
    if (ivLen !in 1..MAX_IV) return@runCatching null
    val dataStart = MAGIC.size + 1 + ivLen
    // At least one data byte must follow the IV; with the 9-byte header and a 12-byte IV,
    // dataStart is 22.
    if (bytes.size <= dataStart) return@runCatching null
    val cipher = Cipher.getInstance(TRANSFORMATION).apply {
      init(
        Cipher.DECRYPT_MODE,
        key(),
        GCMParameterSpec(TAG_BITS, bytes, MAGIC.size + 1, ivLen),
      )
    }
    // A wrong key or altered bytes make doFinal throw during tag verification, and runCatching
    // turns that into null.
    String(cipher.doFinal(bytes, dataStart, bytes.size - dataStart), Charsets.UTF_8)
  }.getOrNull()

  private companion object {
    const val TRANSFORMATION = "AES/GCM/NoPadding"
    const val TAG_BITS = 128
    const val MAX_IV = 16 // largest IV length accepted when opening
  }
}
