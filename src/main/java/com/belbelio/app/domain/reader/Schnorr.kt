/*
 * Verifies BIP-340 Schnorr signatures over secp256k1 from hex strings. verify lifts the x-only key
 * with liftX, hashes r, key and message with taggedHash into the challenge e, then recomputes R =
 * sG + (N − e)P via multiply, which is built on add, where null stands for the point at infinity.
 */
package com.belbelio.app.domain.reader

import java.math.BigInteger

/**
 * BIP-340 Schnorr signature verification.
 */
internal object Schnorr {

    // secp256k1 domain parameters.
    private val P = BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F", 16)
    private val N = BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16)
    private val G = Point(
        BigInteger("79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798", 16),
        BigInteger("483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8", 16),
    )

    data class Point(val x: BigInteger, val y: BigInteger)

    private fun add(a: Point?, b: Point?): Point? {
        if (a == null) return b
        if (b == null) return a
        // Opposite points cancel to infinity; this also covers doubling a point whose y is zero,
        // so neither inverse below sees zero.
        if (a.x == b.x && (a.y + b.y).mod(P) == BigInteger.ZERO) return null
        val lam = if (a == b) {
            (a.x * a.x * BigInteger.valueOf(3)) * (a.y shl 1).modInverse(P).mod(P)
        } else {
            ((b.y - a.y) * (b.x - a.x).mod(P).modInverse(P)).mod(P)
        }
        val x = (lam * lam - a.x - b.x).mod(P)
        val y = (lam * (a.x - x) - a.y).mod(P)
        return Point(x, y)
    }

    /** Lift an x-only public key to the even-Y secp256k1 point required by BIP-340. */
    private fun liftX(x: BigInteger): Point? {
        if (x >= P) return null
        val y2 = (x.modPow(BigInteger.valueOf(3), P) + BigInteger.valueOf(7)).mod(P)
        // P ≡ 3 mod 4, so y2^((P+1)/4) is a square root whenever one exists; the next check
        // rejects x with no curve point.
        var y = y2.modPow((P + BigInteger.ONE) shr 2, P)
        if ((y * y).mod(P) != y2) return null
        if (y.testBit(0)) y = P - y
        return Point(x, y)
    }

    private fun multiply(point: Point, scalar: BigInteger): Point? {
        // Double-and-add from the lowest bit; a scalar that is zero mod N yields null.
        var left = scalar.mod(N)
        var right: Point? = point
        var out: Point? = null
        while (left.signum() > 0) {
            if (left.testBit(0)) out = add(out, right)
            right = add(right, right)
            left = left shr 1
        }
        return out
    }

    private fun taggedHash(tag: String, msg: ByteArray): ByteArray {
        val th = tag.toByteArray(Charsets.UTF_8).sha256()
        return (th + th + msg).sha256()
    }

    /**
     * Any exception, such as malformed hex or a signature under 64 characters, ends in false; the
     * inner returns leave verify directly.
     */
    fun verify(pubkeyHex: String, messageHex: String, signatureHex: String): Boolean = runCatching {
        val P0 = liftX(BigInteger(pubkeyHex, 16)) ?: return false
        val r = BigInteger(signatureHex.substring(0, 64), 16)
        val s = BigInteger(signatureHex.substring(64), 16)
        if (r >= P || s >= N) return false
        val eBytes = taggedHash(
            "BIP0340/challenge",
            signatureHex.substring(0, 64).hex() + pubkeyHex.hex() + messageHex.hex(),
        )
        val e = BigInteger(1, eBytes).mod(N)
        val sG = multiply(G, s)
        // N − e stands for −e, so R = sG − eP; when e is 0, N reduces to 0 and R is just sG.
        val mEP = multiply(P0, N - e)
        val R = add(sG, mEP) ?: return false
        R.y.testBit(0).not() && R.x == r
    }.getOrElse { false }
}
