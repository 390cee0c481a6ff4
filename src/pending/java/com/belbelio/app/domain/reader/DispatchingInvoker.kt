package com.belbelio.app.domain.reader

import M6.m_2
import com.belbelio.app.service.replaceAcronymMatch
import kotlin.jvm.internal.r_2
import n5.e_2
import java.io.Serializable

/** Single-argument callback that dispatches on [kind] to a feed-parser or acronym step. */
class DispatchingInvoker(
    @JvmField val flag: Boolean,
    @JvmField val captured: Serializable,
    @JvmField val kind: Int,
) : (Any?) -> Any? {

    /**
     * Kind 0 selects the feed parser and any other value selects the acronym step; mismatched
     * types throw ClassCastException.
     */
    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> FeedParser.handleItem(flag, captured as String, arg as m_2)
        else -> replaceAcronymMatch(flag, captured as r_2, arg as e_2)
    }
}
