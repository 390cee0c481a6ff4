/*
 * IOException with a fixed message for encrypted or password-protected PDFs.
 */
package com.belbelio.app.tts.data.pdf

import java.io.IOException

class PdfEncryptedException : IOException("PDF is encrypted or password protected.")
