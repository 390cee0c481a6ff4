package com.belbelio.app.data.security

/**
 * Seals text into bytes and opens sealed bytes back into text.
 */
public interface PayloadCipher {

  /** Returns a sealed payload wrapping [plaintext]. */
  public fun seal(plaintext: String): ByteArray

  /** Returns null on any failure — wrong key, truncated bytes, foreign input. */
  public fun open(bytes: ByteArray): String?

  public companion object {
    /**
     * Device cipher backed by an AES-256-GCM key in the Android Keystore; falls back to
     * [PlaintextPayloadCipher] when the keystore cipher cannot be set up.
     */
    public fun forDevice(): PayloadCipher =
      runCatching { keystorePayloadCipher() }.getOrElse { PlaintextPayloadCipher }
  }
}
