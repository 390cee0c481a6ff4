/*
 * Pairs a half-open index range, start to endExclusive, with the speech role it carries.
 */
package com.belbelio.app.service

import com.belbelio.app.domain.importing.SpeechRole

internal data class RoleSegment(val start: Int, val endExclusive: Int, val role: SpeechRole)
