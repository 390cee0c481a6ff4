/*
 * Role-tagged half-open character range; construction rejects negative or empty ranges.
 */
package com.belbelio.app.domain.importing

import kotlinx.serialization.Serializable

@Serializable
data class SpeechRun(val start: Int, val endExclusive: Int, val role: SpeechRole) {
    init { require(start >= 0 && start < endExclusive) }
}
