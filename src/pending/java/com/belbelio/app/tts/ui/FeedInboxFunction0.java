/*
 * Packages two feed-refresh calls as no-argument actions. Each constructor captures a launch
 * target, the inbox store and several state holders, and invoke forwards them to the refresh
 * routine picked by kind. The two constructors fill the same fields in different layouts, so the
 * kind they set is what lets invoke read stateHolderU back with the right type.
 */
package com.belbelio.app.tts.ui;

import com.belbelio.app.data.reader.FeedInboxStore;
import com.belbelio.app.data.reader.SavedFeed;

import kotlin.jvm.functions.Function0;

import p5.A_2;

public final class FeedInboxFunction0 implements Function0 {
    public final int kind;
    public final A_2 feedStore;
    public final FeedInboxStore inboxStore;
    public final O.d0_2 stateHolderQ;
    public final O.d0_2 stateHolderR;
    public final O.d0_2 stateHolderS;
    public final O.d0_2 stateHolderT;
    /**
     * Typed Object because it holds an O.d0_2 when kind is 0 and a SavedFeed when kind is 1;
     * invoke casts it back to match.
     */
    public final Object stateHolderU;

    /**
     * Sets kind 0; the fifth holder goes into stateHolderU, and the scope argument is stored in
     * feedStore.
     */
    public FeedInboxFunction0(A_2 scope, FeedInboxStore feedInboxStore, O.d0_2 stateHolderQ, O.d0_2 stateHolderR, O.d0_2 stateHolderS, O.d0_2 stateHolderT, O.d0_2 stateHolderU) {
        this.kind = 0;
        this.feedStore = scope;
        this.inboxStore = feedInboxStore;
        this.stateHolderQ = stateHolderQ;
        this.stateHolderR = stateHolderR;
        this.stateHolderS = stateHolderS;
        this.stateHolderT = stateHolderT;
        this.stateHolderU = stateHolderU;
    }

    /**
     * Sets kind 1 and takes four holders instead of five, with the saved feed kept in
     * stateHolderU.
     */
    public FeedInboxFunction0(A_2 scope, FeedInboxStore feedInboxStore, SavedFeed savedFeed, O.d0_2 stateHolderQ, O.d0_2 stateHolderR, O.d0_2 stateHolderS, O.d0_2 stateHolderT) {
        this.kind = 1;
        this.feedStore = scope;
        this.inboxStore = feedInboxStore;
        this.stateHolderU = savedFeed;
        this.stateHolderQ = stateHolderQ;
        this.stateHolderR = stateHolderR;
        this.stateHolderS = stateHolderS;
        this.stateHolderT = stateHolderT;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                O.d0_2 stateR = this.stateHolderR;
                O.d0_2 stateS = this.stateHolderS;
                return ReaderToolsScreensKt$FeedInboxScreen$3.startRefresh(this.feedStore, this.inboxStore, this.stateHolderQ, stateR, stateS, this.stateHolderT, (O.d0_2) this.stateHolderU);
            // Reached only for kind 1, since neither constructor sets another value; the feed is
            // passed third, ahead of the holders.
            default:
                O.d0_2 stateQ = this.stateHolderQ;
                O.d0_2 stateR2 = this.stateHolderR;
                return ReaderToolsScreensKt$FeedInboxScreen$3$1$4$1$1.launchRefreshFeed(this.feedStore, this.inboxStore, (SavedFeed) this.stateHolderU, stateQ, stateR2, this.stateHolderS, this.stateHolderT);
        }
    }
}
