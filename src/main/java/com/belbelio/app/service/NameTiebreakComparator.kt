/*
 * Wraps a primary voice comparator and, when it reports a tie, orders the two voices by name
 * instead.
 */
package com.belbelio.app.service

import com.belbelio.app.tts.domain.model.SystemTtsVoice

private class NameTiebreakComparator(
    private val primary: Comparator<SystemTtsVoice>,
) : Comparator<SystemTtsVoice> {
    override fun compare(a: SystemTtsVoice, b: SystemTtsVoice): Int {
        val cmp = primary.compare(a, b)
        if (cmp != 0) return cmp
        return compareValues(a.name, b.name)
    }
}
