/*
 * Implements secp256k1 point arithmetic over BigInteger to derive 32-byte x-only public keys,
 * compute an ECDH shared x coordinate and make BIP-340 Schnorr signatures. Each entry point checks
 * the secret with scalar, then multiplies by double-and-add built on add. Coordinates are written
 * as fixed 32-byte big-endian arrays, and null stands for the point at infinity.
 */
package com.belbelio.app.diagnostics

import java.math.BigInteger
import java.security.SecureRandom

/** Minimal secp256k1/Schnorr helpers. Includes BIP-340 signing (x-only pubkey). */
internal object Secp256k1 {
    /**
     * P is the field prime for coordinate arithmetic, N the group order for scalars, G the base
     * point.
     */
    private val P = BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F", 16)
    private val N = BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16)
    private val G = Point(
        x = BigInteger("79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798", 16),
        y = BigInteger("483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8", 16)
    )

    data class Point(val x: BigInteger, val y: BigInteger)

    /**
     * Only x is kept, giving an x-only key; the assertion holds because scalar rejects zero.
     */
    fun publicKey(secret: ByteArray): ByteArray = bytes(multiply(G, scalar(secret))!!.x)

    fun ecdh(secret: ByteArray, peerX: ByteArray): ByteArray {
        val peer = liftX(BigInteger(1, peerX)) ?: error("Invalid recipient public key")
        return bytes(multiply(peer, scalar(secret))!!.x)
    }

    /** BIP-340 Schnorr signature over the 32-byte message. secret is the 32-byte secret scalar (x-only pubkey = G*secret). */
    fun sign(secret: ByteArray, message: ByteArray): String {
        require(message.size == 32)
        val d0 = scalar(secret)
        val pSec = multiply(G, d0)!!
        // Negates the secret when its point has odd y, so signing matches the even-y point the
        // x-only key implies.
        val d = if (pSec.y.testBit(0)) N.subtract(d0) else d0
        val aux = ByteArray(32).also { SecureRandom().nextBytes(it) }
        var t: ByteArray? = null
        try {
            val dBytes = bytes(d)
            // t = d xor tagged_hash("BIP0340/aux", aux)
            t = dBytes.zip(taggedHash("BIP0340/aux", aux)).map { (a, b) -> (a.toInt() xor b.toInt()).toByte() }.toByteArray()
            val rand = taggedHash("BIP0340/nonce", t!! + bytes(pSec.x) + message)
            val k0 = BigInteger(1, rand).mod(N)
            require(k0.signum() != 0)
            val rSec = multiply(G, k0)!!
            // Same even-y normalization for the nonce point, since the signature carries only its
            // x.
            val k = if (rSec.y.testBit(0)) N.subtract(k0) else k0
            val rBytes = bytes(rSec.x)
            // Challenge e is hashed from R.x, P.x and message; s = k + e·d mod N.
            val challenge = BigInteger(1, taggedHash("BIP0340/challenge", rBytes + bytes(pSec.x) + message)).mod(N)
            val sBytes = bytes(k.add(challenge.multiply(d)).mod(N))
            return (rBytes + sBytes).toHex()
        } finally {
            // Wipe the secret-derived buffers
            aux.fill(0); t?.fill(0)
        }
    }

    private fun multiply(point: Point, scalar: BigInteger): Point? {
        // Double-and-add from the low bit: scalar 5 (binary 101) gives G + 4G; a scalar reducing
        // to zero returns null.
        var n = scalar.mod(N); var addend: Point? = point; var result: Point? = null
        while (n.signum() > 0) { if (n.testBit(0)) result = add(result, addend); addend = add(addend, addend); n = n.shiftRight(1) }
        return result
    }

    private fun add(left: Point?, right: Point?): Point? {
        if (left == null) return right
        if (right == null) return left
        // Equal x with y summing to zero mod P means opposite points, so the sum is infinity.
        if (left.x == right.x && left.y.add(right.y).mod(P) == BigInteger.ZERO) return null
        val slope = if (left == right) left.x.multiply(left.x).multiply(BigInteger.valueOf(3)).multiply(left.y.shiftLeft(1).modInverse(P)).mod(P)
            else right.y.subtract(left.y).multiply(right.x.subtract(left.x).mod(P).modInverse(P)).mod(P)
        val x = slope.multiply(slope).subtract(left.x).subtract(right.x).mod(P)
        val y = slope.multiply(left.x.subtract(x)).subtract(left.y).mod(P)
        return Point(x, y)
    }

    private fun liftX(x: BigInteger): Point? {
        if (x.signum() < 0 || x >= P) return null
        val alpha = x.modPow(BigInteger.valueOf(3), P).add(BigInteger.valueOf(7)).mod(P)
        // Square root by exponent (P+1)/4, valid since P ≡ 3 mod 4; the next check rejects x with
        // no curve point.
        val beta = alpha.modPow(P.add(BigInteger.ONE).shiftRight(2), P)
        if (beta.multiply(beta).mod(P) != alpha) return null
        val y = if (beta.testBit(0)) P.subtract(beta) else beta
        return Point(x, y)
    }

    private fun scalar(bytes: ByteArray): BigInteger {
        val value = BigInteger(1, bytes)
        require(bytes.size == 32) { "Private key must be 32 bytes" }
        require(value.signum() > 0 && value < N) { "Invalid private key" }
        return value
    }

    private fun taggedHash(tag: String, msg: ByteArray): ByteArray {
        val tagHash = sha256(tag.toByteArray(Charsets.UTF_8))
        return sha256(tagHash + tagHash + msg)
    }

    /**
     * toByteArray may add a sign byte (33 bytes), which is dropped, or return fewer bytes, which
     * are zero-padded; value 1 becomes 31 zeros then 0x01.
     */
    private fun bytes(value: BigInteger): ByteArray { val raw = value.toByteArray(); return if (raw.size == 32) raw else if (raw.size > 32) raw.slice(raw.size - 32 until raw.size).toByteArray() else ByteArray(32 - raw.size) + raw }
    val n: BigInteger get() = N
}
