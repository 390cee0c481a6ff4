package com.belbelio.app.domain.importing

import kotlinx.serialization.Serializable

/** Speech role carried by a contiguous range of an imported document's readable text. */
@Serializable
enum class SpeechRole {
    /** Ordinary prose. */
    PROSE,

    /** Source code. */
    CODE,
}
