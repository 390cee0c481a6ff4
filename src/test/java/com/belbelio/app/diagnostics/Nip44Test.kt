/*
 * Checks the Nip44 helper in three ways. Fixed inputs must produce one exact Base64 payload. Text
 * sealed with one side's secret and the other side's public key must open with the opposite pair.
 * A flipped bit or an unrelated secret must make decryption fail.
 */
package com.belbelio.app.diagnostics

import com.belbelio.app.domain.reader.toHex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class Nip44Test {
    /**
     * Builds a 32-byte key that is zero except for its last byte, so each small argument gives a
     * distinct fixed secret.
     */
    private fun key(last: Int) = ByteArray(32).also { it[31] = last.toByte() }

    @Test
    fun encryptionMatchesTheNip44VectorAndRoundTripsBetweenTwoKeys() {
        val sender = key(1)
        val recipient = key(2)
        val payload = Nip44.encrypt("a", sender, Secp256k1.publicKey(recipient).toHex(), key(1))
        assertEquals(
            "AgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABee0G5VSK0/9YypIObAtDKfYEAjD35uVkHyB0F4DwrcNaCXlCWZKaArsGrY6M9wnuTMxWfp1RTN9Xga8no+kF5Vsb",
            payload,
        )
        val text = "Report ✓ " + "x".repeat(300)
        // Encrypts in the other direction, with the recipient's secret and the sender's public
        // key; the sender's secret with the recipient's public key must then give the same text
        // back.
        val long = Nip44.encrypt(text, recipient, Secp256k1.publicKey(sender).toHex(), key(9))
        // encryptedChars is given the UTF-8 byte count, not text.length; the check mark in the
        // text makes those two numbers differ.
        assertEquals(Nip44.encryptedChars(text.toByteArray().size), long.length)
        assertEquals(text, Nip44.decrypt(long, sender, Secp256k1.publicKey(recipient).toHex()))
    }

    @Test
    fun aChangedPayloadOrAnotherKeyFailsAuthentication() {
        val payload = Nip44.encrypt("secret note", key(3), Secp256k1.publicKey(key(4)).toHex(), key(5))
        // Flips the lowest bit of byte 40 of the decoded payload and re-encodes it; decryption
        // must throw the authentication message rather than return altered text.
        val raw = Base64.getDecoder().decode(payload).also { it[40] = (it[40].toInt() xor 1).toByte() }
        val tampered = runCatching { Nip44.decrypt(Base64.getEncoder().encodeToString(raw), key(4), Secp256k1.publicKey(key(3)).toHex()) }
        assertEquals("NIP-44 payload failed authentication", tampered.exceptionOrNull()?.message)
        // Here any exception is accepted, not one particular message.
        val stranger = runCatching { Nip44.decrypt(payload, key(6), Secp256k1.publicKey(key(3)).toHex()) }
        assertTrue(stranger.isFailure)
    }
}
