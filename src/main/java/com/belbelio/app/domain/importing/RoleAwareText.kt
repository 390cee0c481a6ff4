package com.belbelio.app.domain.importing

/**
 * Import text together with its code runs. Runs are ordered and expressed as char offsets
 * into [text].
 */
internal data class RoleAwareText(
    val text: String,
    val runs: List<SpeechRun>,
)
