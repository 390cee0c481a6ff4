package com.belbelio.app.service

/**
 * A key for the voice in use: "engine:resolvedVoiceName" once a voice name is resolved.
 *
 * A non-null `currentKey` with a null `resolvedVoiceName` returns null. With no current key and
 * no resolved name the key is the engine followed by ":".
 */
internal fun stableVoiceKey(
    engine: String,
    resolvedVoiceName: String?,
    currentKey: String?,
): String? = when {
    resolvedVoiceName != null -> "$engine:$resolvedVoiceName"
    // Null here differs from the fallback below: a caller already holding a key gets no
    // replacement.
    currentKey != null -> null
    else -> "$engine:"
}
