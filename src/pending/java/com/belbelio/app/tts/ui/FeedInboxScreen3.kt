package com.belbelio.app.tts.ui

import M.b0_2
import M.b3_2
import M.d3_2
import M.e3_2
import M.h1_2
import M.k0_2
import O.d0_2
import O.l_2
import O.m_2
import O.q_2
import a0.a_2
import a0.b_2
import com.belbelio.app.data.reader.FeedInboxStore
import com.belbelio.app.data.reader.SavedFeed
import com.belbelio.app.data.reader.SavedFeedEntry
import p5.A_2
import x.c0_2
import y.r_2

/**
 * Body of the feed inbox screen, called with the content padding. Every field is either shared
 * state or a callback passed down into the rows built below.
 */
internal class FeedInboxScreen3(
    private val urlState: d0_2,
    private val busyState: d0_2,
    private val scope: A_2,
    private val store: FeedInboxStore,
    private val errorState: d0_2,
    private val feedsState: d0_2,
    private val refreshJobState: d0_2,
    private val onOpenArticle: (SavedFeedEntry) -> Unit,
    private val onOpenNostrNote: (SavedFeed, SavedFeedEntry) -> Unit,
    private val onQueueArticle: (SavedFeedEntry) -> Unit,
    private val onQueueNostrNote: (SavedFeed, SavedFeedEntry) -> Unit,
) : f5.c_2 {
    /**
     * Untyped entry point that casts its three arguments and forwards them to the typed overload.
     * An argument of another type throws ClassCastException.
     */
    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        invoke(o as c0_2, o1 as m_2, (o2 as Number).toInt())
        return Unit
    }

    fun invoke(padding: c0_2, composer: m_2, changed: Int) {
        var dirty = changed
        // When the low bits of changed carry nothing for padding, it is checked here: 4 is
        // recorded when f(padding) is true, otherwise 2.
        if ((changed and 0xe) == 0) {
            dirty = changed or (if ((composer as q_2).f(padding)) 4 else 2)
        }
        // Skip when the padding is unchanged and the composer allows it.
        if ((dirty and 0x5b) == 18) {
            val skipComposer = composer as q_2
            if (skipComposer.D()) {
                skipComposer.Q()
                return
            }
        }
        // This base modifier is reused for the column, the button row and the top margin of the
        // empty hint.
        val modifier = a0.m_2.a
        // The incoming padding is applied first, then a further 16 on top of it.
        val columnModifier = androidx.compose.foundation.layout.c_2.h(
            androidx.compose.foundation.layout.c_2.g(modifier, padding),
            16f
        )
        val columnPolicy = x.s_2.a(x.j.c, b_2.z, composer, 0)
        val composerImpl = composer as q_2
        val columnKeyHash = composerImpl.P_3
        val columnLocals = composerImpl.m()
        val columnMaterialized = a_2.c(composer, columnModifier)
        val nodeConstructor = x0.j.b
        composerImpl.a0()
        if (composerImpl.O_3) {
            composerImpl.l(nodeConstructor)
        } else {
            composerImpl.j0()
        }
        // The row below reuses these setters and nodeConstructor, so its set-up must match this
        // one step for step.
        val setMeasurePolicy = x0.j.f
        O.d_2.U(composer, columnPolicy, setMeasurePolicy)
        val setLocals = x0.j.e
        O.d_2.U(composer, columnLocals, setLocals)
        val setKeyHash = x0.j.g
        // The key hash is written only when O_3 is set or the stored value differs from
        // columnKeyHash.
        if (composerImpl.O_3 || composerImpl.M() != columnKeyHash) {
            Z0.c_2.x(columnKeyHash, composerImpl, columnKeyHash, setKeyHash)
        }
        val setModifier = x0.j.d
        O.d_2.U(composer, columnMaterialized, setModifier)
        val bodyStyle = (composerImpl.k(e3_2.a) as d3_2).l
        b3_2.b(
            "RSS stays HTTPS-only. Nostr profiles - npub, nprofile or a link containing one - are read from the author's own relays as well as Voca's, and only when you refresh; every note is signature-checked, and verified notes stay available offline. See the privacy policy for which relays that means.",
            null,
            0L,
            0L,
            null,
            0L,
            null,
            0L,
            0,
            false,
            0,
            0,
            bodyStyle,
            composer,
            6,
            0,
            65534
        )
        val url = feedInboxUrl(urlState)
        val fillMaxWidth = androidx.compose.foundation.layout.d_2.a
        // Every W(key) in this body is closed by a later q(false). Adding or removing one without
        // its partner unbalances the groups.
        composerImpl.W(-515875582)
        val urlStateChanged = composerImpl.f(urlState)
        var onUrlChange = composerImpl.M()
        // The URL handler is rebuilt only when urlState changed or nothing is cached yet (l_2.a).
        // Otherwise the cached lambda is reused.
        if (urlStateChanged || onUrlChange === l_2.a) {
            // Pasted URLs are capped at 2048 characters.
            val updateUrl: (String) -> Unit = { value ->
                setFeedInboxUrl(urlState, n5.k_2.U0(2048, value))
            }
            onUrlChange = updateUrl
            composerImpl.g0(onUrlChange)
        }
        @Suppress("UNCHECKED_CAST")
        val urlChangeHandler = onUrlChange as (String) -> Unit
        composerImpl.q(false)
        val singletons = `ComposableSingletons$ReaderToolsScreensKt`.INSTANCE
        h1_2.a(
            url,
            urlChangeHandler,
            fillMaxWidth,
            false,
            false,
            null,
            singletons.`getLambda_10$app_release`(),
            null,
            null,
            null,
            false,
            null,
            null,
            null,
            true,
            0,
            0,
            null,
            null,
            null,
            composer,
            1573248,
            12582912,
            8257464
        )
        val rowPolicy = x.h0_2.b(x.g_2(8f), b_2.w, composer, 6)
        val rowKeyHash = composerImpl.P_3
        val rowLocals = composerImpl.m()
        val rowMaterialized = a_2.c(composer, modifier)
        composerImpl.a0()
        if (composerImpl.O_3) {
            composerImpl.l(nodeConstructor)
        } else {
            composerImpl.j0()
        }
        O.d_2.U(composer, rowPolicy, setMeasurePolicy)
        O.d_2.U(composer, rowLocals, setLocals)
        if (composerImpl.O_3 || composerImpl.M() != rowKeyHash) {
            Z0.c_2.x(rowKeyHash, composerImpl, rowKeyHash, setKeyHash)
        }
        O.d_2.U(composer, rowMaterialized, setModifier)
        // Refresh is enabled only when nothing is busy and n5.k_2.x0 returns false for the current
        // URL. The URL is read fresh from the state here.
        val refreshEnabled = !feedInboxBusy(busyState) && !n5.k_2.x0(feedInboxUrl(urlState))
        // Each tap launches a new job in scope and stores it in refreshJobState, replacing any
        // earlier reference, so the cancel button can reach it.
        val onRefresh: () -> Unit = {
            setFeedInboxRefreshJob(
                refreshJobState,
                p5.B_2.t(
                    3,
                    null,
                    `ReaderToolsScreensKt$FeedInboxScreen$3$1$2$1$1`(
                        store,
                        busyState,
                        errorState,
                        urlState,
                        feedsState,
                        refreshJobState,
                        null
                    ),
                    scope
                )
            )
        }
        // The label lambda receives busyState, so its text can follow the busy flag.
        val buttonLabel = W.b_2.c(
            -908257004,
            `ReaderToolsScreensKt$FeedInboxScreen$3$1$2$2`(busyState),
            composer
        )
        k0_2.a(
            onRefresh,
            null,
            refreshEnabled,
            null,
            null,
            null,
            null,
            null,
            null,
            buttonLabel,
            composer,
            805306368,
            506
        )
        // The cancel button exists only while busy. Its handler is cached once but reads
        // refreshJobState when tapped, so it acts on the latest stored job. With no job stored it
        // does nothing.
        composerImpl.W(812635704)
        if (feedInboxBusy(busyState)) {
            composerImpl.W(812636769)
            var onCancel = composerImpl.M()
            if (onCancel === l_2.a) {
                val cancelRefresh: () -> Unit = {
                    feedInboxRefreshJob(refreshJobState)?.f(null)
                }
                onCancel = cancelRefresh
                composerImpl.g0(onCancel)
            }
            @Suppress("UNCHECKED_CAST")
            val cancelHandler = onCancel as () -> Unit
            composerImpl.q(false)
            k0_2.j(
                cancelHandler,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                singletons.`getLambda_11$app_release`(),
                composer,
                805306374,
                510
            )
        }
        composerImpl.q(false)
        // q(true) closes the button row. The outer column is closed at the end of this method.
        composerImpl.q(true)
        val error = feedInboxError(errorState)
        composerImpl.W(-515837629)
        // The error line is shown only while errorState holds a non-null message, drawn in a
        // colour read from the composition.
        if (error != null) {
            b3_2.b(
                error,
                null,
                (composerImpl.k(M.d0_2.a) as b0_2).w,
                0L,
                null,
                0L,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                0,
                0,
                131066
            )
        }
        composerImpl.q(false)
        composerImpl.W(-515835345)
        // The empty hint needs both no feeds and not busy, so it stays hidden while a refresh is
        // running.
        if (feedInboxFeeds(feedsState).isEmpty() && !feedInboxBusy(busyState)) {
            b3_2.b(
                "No subscriptions yet.",
                androidx.compose.foundation.layout.c_2.l(modifier, 0f, 24f, 0f, 0f, 13),
                0L,
                0L,
                null,
                0L,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                composer,
                54,
                0,
                131068
            )
        }
        composerImpl.q(false)
        y.b_2.a(
            24966,
            234,
            composer,
            null,
            androidx.compose.foundation.layout.d_2.b,
            { listScope: r_2 ->
                for (feed in feedInboxFeeds(feedsState)) {
                    // Rows are keyed "feed-<id>" for the header and "feed-<id>-empty" for the
                    // hint. These must stay distinct from the entry keys.
                    r_2.b(
                        listScope,
                        "feed-${feed.id}",
                        W.a_2(
                            1023344678,
                            `ReaderToolsScreensKt$FeedInboxScreen$3$1$4$1$1`(
                                feed,
                                busyState,
                                scope,
                                store,
                                errorState,
                                feedsState,
                                refreshJobState
                            ),
                            true
                        ),
                        2
                    )
                    // The hint row is added only when subscriptionEmptyMessage returns non-null
                    // for this feed.
                    val emptyMessage = subscriptionEmptyMessage(feed)
                    if (emptyMessage != null) {
                        r_2.b(
                            listScope,
                            "feed-${feed.id}-empty",
                            W.a_2(
                                -1280620218,
                                `ReaderToolsScreensKt$FeedInboxScreen$3$1$4$1$2$1`(emptyMessage),
                                true
                            ),
                            2
                        )
                    }
                    val entries = feed.entries
                    // Entry keys are prefixed with the feed id, so equal stableIds in two feeds
                    // don't clash. For example, feed 7 with entry abc gives "7-abc".
                    val entryKey: (SavedFeedEntry) -> Any = { entry -> "${feed.id}-${entry.stableId}" }
                    val contentType =
                        `ReaderToolsScreensKt$FeedInboxScreen$3$invoke$lambda$12$lambda$11$lambda$10$$inlined$items$default$1`.INSTANCE
                    val size = entries.size
                    val keyFactory =
                        `ReaderToolsScreensKt$FeedInboxScreen$3$invoke$lambda$12$lambda$11$lambda$10$$inlined$items$default$2`(
                            entryKey,
                            entries
                        )
                    val contentTypeFactory =
                        `ReaderToolsScreensKt$FeedInboxScreen$3$invoke$lambda$12$lambda$11$lambda$10$$inlined$items$default$3`(
                            contentType,
                            entries
                        )
                    val itemContent =
                        `ReaderToolsScreensKt$FeedInboxScreen$3$invoke$lambda$12$lambda$11$lambda$10$$inlined$items$default$4`(
                            entries,
                            feed,
                            store,
                            onOpenArticle,
                            scope,
                            feedsState,
                            onOpenNostrNote,
                            errorState,
                            onQueueArticle,
                            onQueueNostrNote
                        )
                    (listScope as y.h_2).c(size, keyFactory, contentTypeFactory, W.a_2(-632812321, itemContent, true))
                }
            },
            null,
            x.g_2(4f),
            androidx.compose.foundation.layout.c_2.a(0f, 6f, 1),
            null,
            false
        )
        // Closes the column opened at the top. It must stay the last step.
        composerImpl.q(true)
    }
}
