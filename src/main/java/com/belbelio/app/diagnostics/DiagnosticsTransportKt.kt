@file:JvmName("DiagnosticsTransportKt")

package com.belbelio.app.diagnostics

import java.net.URI

internal const val DIAGNOSTICS_BLOB_MEDIA_TYPE = "application/octet-stream"

/** Lowercase host of an https URL without user info, fragment or a non-default port; null otherwise. */
internal fun httpsHostOf(url: String): String? {
    // A malformed URL returns null instead of throwing.
    val uri = runCatching { URI(url) }.getOrNull() ?: return null
    return uri.host?.lowercase()?.takeIf {
        "https".equals(uri.scheme, ignoreCase = true) &&
            uri.userInfo == null &&
            uri.port in listOf(-1, 443) &&
            uri.fragment == null &&
            it.isNotEmpty()
    }
}
