/*
 * Carries the resolved owner id, the awaiting state, and whether to own or ignore incoming text.
 */
package com.belbelio.app.app.ui

data class ProjectionOwnership(
    val ownedItemId: String?,
    val awaiting: Boolean,
    val ownsIncoming: Boolean,
    val ignoreIncoming: Boolean = false,
)
