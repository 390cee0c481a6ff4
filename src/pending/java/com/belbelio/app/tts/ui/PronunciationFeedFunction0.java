/*
 * Packages two no-argument actions: removing a saved feed from the inbox (kind 0) and saving a
 * pronunciation rule (kind 1). The constructors share three fields typed Object, so each kind
 * stores different types there. invoke must cast these fields back using the layout of the
 * constructor that set the kind.
 */
package com.belbelio.app.tts.ui;

import com.belbelio.app.data.reader.FeedInboxStore;
import com.belbelio.app.data.reader.PronunciationRuleStore;
import com.belbelio.app.data.reader.SavedFeed;

import kotlin.jvm.functions.Function0;

import p5.A_2;

public final class PronunciationFeedFunction0 implements Function0 {
    public final int kind;
    public final Object firstArg;
    public final O.d0_2 stateHolderO;
    public final O.d0_2 stateHolderP;
    /**
     * Holds the FeedInboxStore for kind 0 and the pending-id holder for kind 1.
     */
    public final Object secondArg;
    /**
     * Holds the SavedFeed for kind 0 and the document holder for kind 1.
     */
    public final Object thirdArg;

    public PronunciationFeedFunction0(PronunciationRuleStore pronunciationRule, O.d0_2 rulesState, O.d0_2 nextId, O.d0_2 pendingId, O.d0_2 document) {
        this.kind = 1;
        this.firstArg = pronunciationRule;
        this.stateHolderO = rulesState;
        this.stateHolderP = nextId;
        this.secondArg = pendingId;
        this.thirdArg = document;
    }

    public PronunciationFeedFunction0(A_2 feedStore, FeedInboxStore inboxStore, SavedFeed feed, O.d0_2 state, O.d0_2 isRefreshing) {
        this.kind = 0;
        this.firstArg = feedStore;
        this.secondArg = inboxStore;
        this.thirdArg = feed;
        this.stateHolderO = state;
        this.stateHolderP = isRefreshing;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                FeedInboxStore feedInboxStore = (FeedInboxStore) this.secondArg;
                SavedFeed savedFeed = (SavedFeed) this.thirdArg;
                // Passes the launch target, store and feed first, then the state and isRefreshing
                // holders.
                return ReaderToolsScreensKt$FeedInboxScreen$3$1$4$1$1.launchRemoveFeed((A_2) this.firstArg, feedInboxStore, savedFeed, this.stateHolderO, this.stateHolderP);
            default:
                O.d0_2 rulesState = this.stateHolderO;
                O.d0_2 nextId = this.stateHolderP;
                return ReaderToolsScreensKt$PronunciationRulesScreen$4.saveRule((PronunciationRuleStore) this.firstArg, rulesState, nextId, (O.d0_2) this.secondArg, (O.d0_2) this.thirdArg);
        }
    }
}
