/*
 * Bundles an imported content kind with its text and optional speech runs, which default to none.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.domain.importing.SpeechRun

data class ProjectedReading(
    val kind: ImportedContentKind,
    val text: String,
    val speechRuns: List<SpeechRun> = emptyList(),
)
