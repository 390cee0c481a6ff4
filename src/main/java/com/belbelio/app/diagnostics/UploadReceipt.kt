/*
 * Holds a URL with optional SHA-256 string, size and type values.
 */
package com.belbelio.app.diagnostics

data class UploadReceipt(val url: String, val sha256: String?, val size: Long?, val type: String?)
