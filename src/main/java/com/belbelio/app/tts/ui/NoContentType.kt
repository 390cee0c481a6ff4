/*
 * Content-type function that returns null for every item, whatever its value.
 */
package com.belbelio.app.tts.ui

object NoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
