/*
 * Lists three cases, PERSIST_IN_MEMORY, RESTORE_DURABLE and NONE, with no behaviour.
 */
package com.belbelio.app.service

internal enum class StartupQueueConflict { PERSIST_IN_MEMORY, RESTORE_DURABLE, NONE }
