@file:JvmName("PayloadCipherKt")

package com.belbelio.app.data.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.security.KeyStore

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

private const val ANDROID_KEYSTORE = "AndroidKeyStore"

/**
 * Changing the alias selects a new key, so payloads sealed earlier no longer open.
 */
private const val PAYLOAD_KEY_ALIAS = "voca.payload.v1"

private const val KEY_BITS = 256

/** Returns the secret key stored under [alias], generating one in the keystore when absent. */
private fun keyFromStore(store: KeyStore, alias: String): SecretKey =
  (store.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.secretKey
    ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
      .apply {
        // Without user authentication the key is usable while the device is locked, so background
        // reads work.
        init(
          KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
          )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(KEY_BITS)
            .setUserAuthenticationRequired(false)
            .build(),
        )
      }.generateKey()

/**
 * Payload cipher backed by an AES-256-GCM key stored under [alias] in the Android Keystore.
 * The key is looked up, or generated, each time the cipher needs it.
 */
public fun keystorePayloadCipher(alias: String = PAYLOAD_KEY_ALIAS): PayloadCipher {
  // The Android keystore must be loaded with a null parameter before any entry lookup.
  val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
  // The key is resolved on every seal and open, so a deleted entry is regenerated and older
  // payloads then fail to open.
  return AesGcmPayloadCipher { keyFromStore(store, alias) }
}

/**
 * Changing these bytes makes openStored treat older sealed payloads as plaintext.
 */
@JvmField
internal val MAGIC: ByteArray = "VOCASEAL1".toByteArray(Charsets.US_ASCII)

/** True when [bytes] start with [MAGIC] and hold at least one byte more. */
internal fun hasHeader(bytes: ByteArray): Boolean =
  bytes.size > MAGIC.size && MAGIC.indices.all { bytes[it] == MAGIC[it] }

/** True when [bytes] carry this app's sealed-payload header. */
public fun isSealedPayload(bytes: ByteArray): Boolean = hasHeader(bytes)

/**
 * Opens [bytes] with this cipher when they carry the sealed header; otherwise decodes
 * them as UTF-8 plaintext.
 */
public fun PayloadCipher.openStored(bytes: ByteArray): String? =
  if (isSealedPayload(bytes)) open(bytes) else bytes.toString(Charsets.UTF_8)
