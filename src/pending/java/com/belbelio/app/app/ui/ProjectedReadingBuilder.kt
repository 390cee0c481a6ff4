package com.belbelio.app.app.ui

import com.belbelio.app.domain.importing.markdownPlaybackDocument

internal suspend fun MainViewModel.buildMarkdownProjectedReading(
    sourceAction: MainAction.ProcessImportedText,
): ProjectedReading {
    // Footnote handling from user preferences shapes the speech text; its speech runs are kept as
    // projected runs.
    val document = markdownPlaybackDocument(
        markdown = sourceAction.source,
        handling = this.userPreferences.getFootnoteHandling(),
    )
    return ProjectedReading(
        sourceKind = sourceAction.kind,
        text = document.speechText,
        projectedRuns = document.speechRuns,
    )
}
