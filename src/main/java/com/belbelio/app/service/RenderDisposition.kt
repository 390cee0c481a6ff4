/*
 * Lists three outcomes for a render: deliver, requeue or drop.
 */
package com.belbelio.app.service

internal enum class RenderDisposition {
    DELIVER,
    REQUEUE,
    DROP,
}
