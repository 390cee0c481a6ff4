package com.belbelio.app.data.security

/** Stores text unencrypted; its output carries no sealed header, so [open] yields null. */
public object PlaintextPayloadCipher : PayloadCipher {

  override fun seal(plaintext: String): ByteArray = plaintext.toByteArray(Charsets.UTF_8)

  /**
   * Plaintext output is read back through openStored, which decodes headerless bytes directly.
   */
  override fun open(bytes: ByteArray): String? = null
}
