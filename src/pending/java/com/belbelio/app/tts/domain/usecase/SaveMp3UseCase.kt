package com.belbelio.app.tts.domain.usecase

import d2.e_2
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Copies [input] to [output], logging and rethrowing any failure.
 */
private fun copyStream(
    input: InputStream,
    output: FileOutputStream,
    fileType: String,
) {
    // Neither stream is closed here; the caller owns input and output.
    try {
        input.copyTo(output)
    } catch (e: Exception) {
        e_2.u()
        throw e
    }
}
