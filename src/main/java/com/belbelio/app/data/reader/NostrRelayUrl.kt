/*
 * Turns a user-entered relay address into one canonical wss string and checks whether its host
 * leads only to public addresses. syntax works on text alone and returns null for anything it
 * rejects. isDialable takes such a URL and decides by IP address, asking WebImportPolicy about
 * each one.
 */
package com.belbelio.app.data.reader

import com.belbelio.app.data.repository.WebImportPolicy
import java.net.InetAddress
import java.net.URI
import java.util.Locale

object NostrRelayUrl {
  private const val DEFAULT_WSS_PORT = 443
  private const val MAX_LENGTH = 200
  private const val MAX_PORT = 65535

  fun syntax(raw: String): String? {
    val value = raw.trim()
    if (value.isEmpty() || value.length > MAX_LENGTH || value.any(Char::isWhitespace) ||
      value.any { it.code in 0..31 || it.code == 0x7f }) return null
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    if (!uri.scheme.equals("wss", ignoreCase = true) || uri.userInfo != null || uri.query != null || uri.fragment != null) return null
    val host = uri.host?.removeSurrounding("[", "]")?.lowercase(Locale.ROOT)
      ?.takeIf { it.isNotEmpty() && it != "localhost" && !it.endsWith(".localhost") } ?: return null
    // URI reports -1 when no port was written, so only an explicit port is range-checked.
    val port = uri.port.takeIf { it != -1 }
    if (port != null && port !in 1..MAX_PORT) return null
    val hostPort = if (port == null || port == DEFAULT_WSS_PORT) host else "$host:$port"
    val path = uri.path.orEmpty().trimEnd('/')
    return "wss://$hostPort$path"
  }

  private val IPV4 = Regex("""\d{1,3}(?:\.\d{1,3}){3}""")

  /** True when [url]'s host is public per WebImportPolicy. An IP-literal host
      is validated directly; a hostname is resolved so unresolvable names fail
      closed. */
  fun isDialable(
    url: String,
    resolve: (String) -> Array<InetAddress> = InetAddress::getAllByName,
  ): Boolean {
    val host = runCatching { URI(url).host }.getOrNull() ?: return false
    val bare = host.removeSurrounding("[", "]").lowercase(Locale.ROOT)
    // A colon (IPv6) or dotted-quad shape marks the host as an IP literal, which is checked
    // directly instead of going through resolve.
    val literal = bare.takeIf { ':' in it || IPV4.matches(it) }?.let {
      runCatching { InetAddress.getByName(it) }.getOrNull()
    }
    if (literal != null) return WebImportPolicy.isPublic(literal)
    // A lookup that throws or returns no addresses counts as not dialable, and every resolved
    // address must be public.
    val resolved = runCatching { resolve(bare).toList() }.getOrNull() ?: return false
    return resolved.isNotEmpty() && resolved.all(WebImportPolicy::isPublic)
  }
}
