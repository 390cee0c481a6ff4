/*
 * Passes the page strings unchanged to loadedPdfText and returns whatever it produces.
 */
package com.belbelio.app.app.ui

internal fun loadPdfPagesText(pages: List<String>) = loadedPdfText(pages)
