/*
 * Shared helpers: lowercase two-digit hex encoding of bytes and one-shot SHA-256 digests.
 */
package com.belbelio.app.diagnostics

import java.security.MessageDigest

internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

internal fun sha256(value: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(value)
