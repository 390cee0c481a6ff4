/*
 * Names the two routes a diagnostics report can take.
 */
package com.belbelio.app.diagnostics

internal enum class DiagnosticsRoute {
    DIRECT_MESSAGE,
    ENCRYPTED_UPLOAD,
}
