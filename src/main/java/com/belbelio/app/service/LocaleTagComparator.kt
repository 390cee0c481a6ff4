/*
 * Orders system TTS voices by their locale tag, using compareValues on the tags.
 */
package com.belbelio.app.service

import com.belbelio.app.tts.domain.model.SystemTtsVoice

private class LocaleTagComparator : Comparator<SystemTtsVoice> {
    override fun compare(a: SystemTtsVoice, b: SystemTtsVoice): Int = compareValues(a.localeTag, b.localeTag)
}
