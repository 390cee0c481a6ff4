package com.belbelio.app.playback

/**
 * The voice-resolution rule: the item's choice, then the global default,
 * each only while it still names an installed voice of the selected engine.
 */
object SystemVoiceResolver {
    /**
     * Returns the installed voice matching the item's choice, else the one
     * matching the global default, else null.
     */
    fun resolve(
        enginePackage: String?,
        available: Collection<TtsVoicePreference>,
        itemOverride: TtsVoicePreference?,
        globalDefault: TtsVoicePreference?,
    ): TtsVoicePreference? {
        // Without a selected engine nothing resolves, not even an item override.
        if (enginePackage == null) return null
        fun installed(preference: TtsVoicePreference?): TtsVoicePreference? {
            if (preference == null) return null
            return available.firstOrNull {
                // A preference from another engine, or with a different name or locale, never
                // matches, so a stale choice falls through.
                it.enginePackage == enginePackage &&
                    it.enginePackage == preference.enginePackage &&
                    it.voiceName == preference.voiceName &&
                    it.localeTag == preference.localeTag
            }
        }
        return installed(itemOverride) ?: installed(globalDefault)
    }
}
