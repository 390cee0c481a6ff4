/*
 * A render ends with one of three results: a sentence, refusal or failure.
 */
package com.belbelio.app.service

internal sealed interface RenderResult {
    data class Rendered(val sentence: RenderedSentence) : RenderResult
    data class Refused(val reason: RenderRefusal) : RenderResult
    data class Failed(val fresh: Boolean) : RenderResult
}
