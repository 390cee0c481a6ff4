package com.belbelio.app.app.ui

/** Formats local storage using multiples of 1024 and one decimal below 10 of each unit. */
fun formatStorageBytes(value: Long): String {
    val bytes = value.coerceAtLeast(0)
    if (bytes < 1_024L) return "$bytes B"
    val units = arrayOf("KB", "MB", "GB", "TB")
    var scaled = bytes.toDouble()
    var unit = -1
    do {
        scaled /= 1_024.0
        unit++
    } while (scaled >= 1_024.0 && unit < units.lastIndex)
    // Whole values drop the decimal: 1536 gives "1.5 KB", 2048 gives "2 KB".
    return if (scaled >= 10.0 || scaled % 1.0 == 0.0) {
        "${"%.0f".format(scaled)} ${units[unit]}"
    } else {
        "${"%.1f".format(scaled)} ${units[unit]}"
    }
}
