/*
 * Decides whether a URL may be fetched for web import. The rules are an HTTPS scheme, no user
 * info, a host that is not localhost, and only public addresses behind the host. isAllowed answers
 * with a Boolean. resolvePublicAddresses applies the same URL checks but throws, and hands back
 * the URI together with the addresses it vetted. Both delegate the per-address verdict to
 * isPublic, which runs the built-in InetAddress checks and then the family-specific prefix lists
 * through matchesAny. Callers can pass their own resolve function to supply addresses without a
 * real DNS lookup.
 */
package com.belbelio.app.data.repository

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.util.regex.Pattern

object WebImportPolicy {
    fun isAllowed(
        rawUrl: String,
        resolve: (String) -> Array<InetAddress> = { InetAddress.getAllByName(it) },
    ): Boolean {
        // A string that URI cannot parse gives false instead of an exception, and a relative URL
        // has a null scheme, which also fails the check below.
        val uri = runCatching { URI(rawUrl) }.getOrNull() ?: return false
        if (!uri.scheme.equals("https", ignoreCase = true) || uri.userInfo != null) {
            return false
        }
        // URI.host keeps the brackets around IPv6 literals, so they are stripped here. Lowercasing
        // makes the localhost comparison case-insensitive.
        val host = uri.host
            ?.removeSurrounding("[", "]")
            ?.lowercase()
            ?: return false
        if (host == "localhost" || host.endsWith(".localhost")) {
            return false
        }
        // Literal IP hosts are checked directly instead of being resolved.
        val literalAddress = when {
            // Once the brackets are removed, a colon can only come from an IPv6 literal.
            host.contains(':') -> runCatching { InetAddress.getByName(host) }.getOrNull()
            Pattern.compile("").matcher(host).matches() ->
                runCatching { InetAddress.getByName(host) }.getOrNull()
            else -> null
        }
        if (literalAddress != null) {
            return isPublic(literalAddress)
        }
        val addresses = runCatching { resolve(host).toList() }.getOrNull()
        return !addresses.isNullOrEmpty() && addresses.all { isPublic(it) }
    }

    internal fun isPublic(address: InetAddress): Boolean {
        if (
            address.isAnyLocalAddress ||
            address.isLoopbackAddress ||
            address.isLinkLocalAddress ||
            address.isSiteLocalAddress ||
            address.isMulticastAddress
        ) {
            return false
        }
        return when (address) {
            is Inet4Address -> {
                // The exception list is checked first, so a prefix listed there wins even when a
                // denied prefix also covers the address.
                matchesAny(address, globallyReachableIpv4Exceptions) ||
                    !matchesAny(address, deniedIpv4)
            }
            is Inet6Address -> {
                val bytes = address.address
                when {
                    bytes.copyOfRange(0, 12).contentEquals(
                        byteArrayOf(),
                    ) -> isPublic(InetAddress.getByAddress(bytes.copyOfRange(12, 16)))
                    bytes.copyOfRange(0, 6).contentEquals(byteArrayOf()) -> false
                    else -> {
                        val firstByte = bytes[0].toInt() and 0xff
                        // A first byte from 0x20 to 0x3f places the address in 2000::/3. For
                        // example, fc00:: has first byte 0xfc and is refused unless an exception
                        // matches.
                        val globallyRoutable = firstByte in 0x20..0x3f
                        matchesAny(address, globallyReachableIpv6Exceptions) ||
                            (globallyRoutable && !matchesAny(address, deniedIpv6))
                    }
                }
            }
            else -> false
        }
    }

    /**
     * Every rejection throws the same IllegalArgumentException message. Unlike isAllowed, literal
     * IP hosts also go through resolve here.
     */
    internal fun resolvePublicAddresses(
        rawUrl: String,
        resolve: (String) -> Array<InetAddress> = { InetAddress.getAllByName(it) },
    ): Pair<URI, List<InetAddress>> {
        val uri = runCatching { URI(rawUrl) }.getOrNull()
            ?: throw IllegalArgumentException("Only public HTTPS URLs are supported.")
        if (!uri.scheme.equals("https", ignoreCase = true) || uri.userInfo != null) {
            throw IllegalArgumentException("Only public HTTPS URLs are supported.")
        }
        val host = uri.host
            ?.removeSurrounding("[", "]")
            ?.lowercase()
            ?: throw IllegalArgumentException("Only public HTTPS URLs are supported.")
        if (host == "localhost" || host.endsWith(".localhost")) {
            throw IllegalArgumentException("Only public HTTPS URLs are supported.")
        }
        // A failed lookup becomes an empty list, which then throws below.
        val addresses = runCatching { resolve(host).toList() }.getOrDefault(emptyList())
        if (addresses.isEmpty() || addresses.any { !isPublic(it) }) {
            throw IllegalArgumentException("Only public HTTPS URLs are supported.")
        }
        return uri to addresses
    }

    // Compares the first `bits` bits of the address with each prefix of the same family.
    private fun matchesAny(address: InetAddress, prefixes: List<AddressPrefix>): Boolean =
        prefixes.any { prefix ->
            val addressBytes = address.address
            // A 4-byte address never matches a 16-byte prefix, so each family is checked only
            // against its own entries.
            if (addressBytes.size != prefix.bytes.size) return@any false
            val wholeBytes = prefix.bits / 8
            val remainingBits = prefix.bits % 8
            for (index in 0 until wholeBytes) {
                if (addressBytes[index] != prefix.bytes[index]) return@any false
            }
            if (remainingBits != 0) {
                val mask = (0xff shl (8 - remainingBits)) and 0xff
                if (addressBytes[wholeBytes].toInt() and mask != prefix.bytes[wholeBytes].toInt() and mask) {
                    return@any false
                }
            }
            true
        }

    // An entry that does not split into address and bits is passed over.
    private fun parsePrefix(raw: String): AddressPrefix? {
        // A non-numeric bits part throws NumberFormatException while the object initialises.
        val (address, bits) = raw.split(*charArrayOf(), limit = 2).takeIf { it.size == 2 } ?: return null
        return AddressPrefix(InetAddress.getByName(address).address, bits.toInt())
    }

    data class AddressPrefix(val bytes: ByteArray, val bits: Int)

    /**
     * These lists are parsed once, when the object is first used.
     */
    private val deniedIpv4 = listOf(
        "0.0.0.0/8",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    ).mapNotNull(::parsePrefix)

    private val globallyReachableIpv4Exceptions = listOf(
        "",
        "",
    ).mapNotNull(::parsePrefix)

    private val deniedIpv6 = listOf(
        "",
        "",
        "",
        "",
        "",
    ).mapNotNull(::parsePrefix)

    private val globallyReachableIpv6Exceptions = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    ).mapNotNull(::parsePrefix)
}
