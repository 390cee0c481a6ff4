/*
 * Turns imported markdown into speech text and speech runs under the user's footnote handling
 * setting, and packages them with the action's kind.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.domain.importing.markdownPlaybackDocument

internal suspend fun MainViewModel.buildMarkdownProjectedReading(
    sourceAction: MainAction.ProcessImportedText,
): ProjectedReading {
    val document = markdownPlaybackDocument(
        sourceAction.source,
        this.userPreferences.getFootnoteHandling(),
    )
    return ProjectedReading(
        kind = sourceAction.kind,
        text = document.speechText,
        speechRuns = document.speechRuns,
    )
}
