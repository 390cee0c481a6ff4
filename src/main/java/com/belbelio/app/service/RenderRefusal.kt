/*
 * The two reasons carried by a refused render: blank or too long.
 */
package com.belbelio.app.service

internal enum class RenderRefusal {
    BLANK,
    TOO_LONG,
}
