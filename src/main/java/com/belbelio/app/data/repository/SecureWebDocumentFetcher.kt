/*
 * Downloads a web page or file over HTTPS and follows redirects one hop at a time. Before each
 * request the URL's host is resolved through WebImportPolicy, and the connection is pinned to the
 * addresses it returns. Each redirect target is checked again before it is followed. All hops
 * share one 30-second deadline, and each body is capped at 8 MiB. The public entry points differ
 * only in what they return: a parsed jsoup Document, the raw bytes, or the bytes together with the
 * final URL.
 */
package com.belbelio.app.data.repository

import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import okio.BufferedSource
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

internal object SecureWebDocumentFetcher {
    /**
     * Headers hold only the first value for each name, and a missing body becomes an empty array.
     */
    data class Response(val statusCode: Int, val headers: Map<String, String>, val body: ByteArray)
    data class Payload(val finalUrl: String, val body: ByteArray)

    private const val MAX_REDIRECTS = 5
    private const val MAX_BODY_BYTES = 8 * 1024 * 1024
    /**
     * Thirty seconds, measured across every hop together rather than per request.
     */
    private const val FETCH_DEADLINE_NANOS = 30_000_000_000L

    // Redirects are followed manually so every hop can be checked against the import policy.
    // A setting: tests hand in a client whose connections reach a server on 127.0.0.1.
    internal var baseClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * The final URL is the address after any redirects, which callers need in order to resolve
     * relative links.
     */
    fun fetchBytesWithFinalUrl(
        initialUrl: String,
        resolve: (String) -> Array<InetAddress> = InetAddress::getAllByName,
        execute: (String, List<InetAddress>) -> Response = ::executePinned,
    ): Payload = fetchPayload(initialUrl, resolve, execute)

    fun fetch(
        initialUrl: String,
        resolve: (String) -> Array<InetAddress> = InetAddress::getAllByName,
        execute: (String, List<InetAddress>) -> Response = ::executePinned,
    ): Document {
        val payload = fetchPayload(initialUrl, resolve, execute)
        // A null charset lets jsoup detect the encoding from the content, and the final URL
        // becomes the base for relative links.
        return Jsoup.parse(
            ByteArrayInputStream(payload.body),
            null,
            payload.finalUrl,
        )
    }

    fun fetchBytes(
        initialUrl: String,
        resolve: (String) -> Array<InetAddress> = InetAddress::getAllByName,
        execute: (String, List<InetAddress>) -> Response = ::executePinned,
    ): ByteArray = fetchPayload(initialUrl, resolve, execute).body

    private fun fetchPayload(
        initialUrl: String,
        resolve: (String) -> Array<InetAddress>,
        execute: (String, List<InetAddress>) -> Response,
    ): Payload {
        var url = initialUrl
        val deadline = System.nanoTime() + FETCH_DEADLINE_NANOS
        // Allows six requests: the original plus five redirects.
        repeat(MAX_REDIRECTS + 1) { redirectCount ->
            if (System.nanoTime() >= deadline) throw WebTimeoutException()
            // Only the second element of the policy result, the address list, is used, and a
            // rejected URL surfaces as an IOException.
            val addresses = try {
                WebImportPolicy.resolvePublicAddresses(url, resolve).second
            } catch (error: IllegalArgumentException) {
                throw IOException(error.message, error)
            }
            val response = execute(url, addresses)
            // Checked again after the request because a single call can use most of the remaining
            // time.
            if (System.nanoTime() >= deadline) throw WebTimeoutException()
            if (response.statusCode in 300..399) {
                // A redirect on the sixth request (redirectCount 5) fails here instead of starting
                // a seventh.
                if (redirectCount >= MAX_REDIRECTS) throw IOException("Too many redirects.")
                val location = response.headers.entries
                    .firstOrNull { it.key.equals("Location", ignoreCase = true) }
                    ?.value
                    ?: throw IOException("Redirect had no Location header.")
                // The header name is matched without regard to case, and a relative Location is
                // resolved against the current URL.
                url = redirectTarget(url, location, resolve)
                return@repeat
            }
            if (response.statusCode !in 200..299) {
                throw WebHttpStatusException(response.statusCode)
            }
            // Records the URL of the hop that succeeded, not the initial one.
            return Payload(url, response.body)
        }
        throw IOException("Too many redirects.")
    }

    internal fun redirectTarget(
        current: String,
        location: String,
        resolve: (String) -> Array<InetAddress> = InetAddress::getAllByName,
    ): String {
        val next = try {
            // A malformed Location value becomes an IOException so that callers handle only I/O
            // failures.
            URI(current).resolve(location).toString()
        } catch (error: IllegalArgumentException) {
            throw IOException(error.message, error)
        }
        if (!WebImportPolicy.isAllowed(next, resolve)) {
            throw IOException("Redirect target is not a public HTTPS URL")
        }
        return next
    }

    private fun executePinned(
        url: String,
        addresses: List<InetAddress>,
    ): Response {
        // Brackets are removed so that an IPv6 literal host matches the bare name passed to the
        // Dns lookup.
        val expectedHost = URI(url).host.removeSurrounding("[", "]")
        // Only the checked host may be resolved, and only to the addresses already validated.
        val client = baseClient.newBuilder()
            .dns(object : Dns {
                // Any lookup of a different host fails, so the request can reach only the
                // validated addresses.
                override fun lookup(hostname: String): List<InetAddress> {
                    if (!hostname.equals(expectedHost, ignoreCase = true)) throw UnknownHostException("Unexpected host lookup")
                    return addresses
                }
            })
            .build()
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Android) VOCA/1.0")
            .build()
        // The response is closed by use even when reading the body throws.
        return client.newCall(request).execute().use { response ->
            Response(response.code, response.headers.toMultimap().mapValues { it.value.firstOrNull().orEmpty() }, response.body?.source()?.let { readBodyAtMost(it) } ?: ByteArray(0))
        }
    }

    internal fun readBodyAtMost(source: BufferedSource, maxBytes: Long = MAX_BODY_BYTES.toLong()): ByteArray {
        require(maxBytes >= 0) { "Body size limit must not be negative." }
        val buffer = Buffer()
        // Reads at most one byte past the limit so an oversized body is detected without buffering all of it.
        while (true) {
            if (buffer.size > maxBytes) throw IOException("Web response exceeds size limit.")
            // With maxBytes 10 and 10 bytes already buffered, this asks for one more byte: a body
            // of exactly 10 bytes then returns -1 and passes, while an 11th byte trips the check
            // above.
            val read = source.read(buffer, minOf(8_192L, maxBytes + 1L - buffer.size))
            if (read == -1L) break
        }
        // Drains the whole buffer, which holds at most maxBytes here.
        return buffer.readByteArray(buffer.size)
    }
}
