/*
 * Outcomes of offering a Nostr event to a budget.
 */
package com.belbelio.app.data.reader

internal enum class NostrBudgetResult { ADDED, IGNORED, LIMIT_REACHED }
