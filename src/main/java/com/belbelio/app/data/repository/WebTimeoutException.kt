/*
 * Exception with a default message, signalling that a website import timed out.
 */
package com.belbelio.app.data.repository

import java.io.IOException

class WebTimeoutException(message: String = "Website import timed out.") :
    IOException(message)
