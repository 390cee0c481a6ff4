/*
 * Normalizes imported plain text, then repairs soft line wraps, and pairs the result with the
 * action's kind as a ProjectedReading.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.domain.importing.PlainTextNormalizer
import com.belbelio.app.domain.importing.SoftWrapRepair

internal suspend fun buildPlainProjectedReading(
    sourceAction: MainAction.ProcessImportedText,
): ProjectedReading = ProjectedReading(
    kind = sourceAction.kind,
    text = SoftWrapRepair.unwrap(
        PlainTextNormalizer.normalize(sourceAction.source),
    ),
)
