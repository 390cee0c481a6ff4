/*
 * Reports whether a main-screen action loads new reader content; the others are matched by type,
 * but SubmitInput is compared as a single object.
 */
package com.belbelio.app.app.ui

internal fun MainAction.replacesReaderContent(): Boolean =
    this is MainAction.ProcessSelectedDocument ||
        this is MainAction.ProcessUri ||
        this is MainAction.ProcessSharedText ||
        this is MainAction.ProcessSharedNostrReference ||
        this is MainAction.ProcessImportedText ||
        this is MainAction.ProcessSharedUrl ||
        this is MainAction.SetTextAndPlay ||
        this == MainAction.SubmitInput
