/*
 * Enumerates four processing states: pending, in progress, completed or failed.
 */
package com.belbelio.app.tts.domain.model

enum class ProcessingStatus {
    PENDING,
    PROCESSING,
    COMPLETED,
    ERROR
}
