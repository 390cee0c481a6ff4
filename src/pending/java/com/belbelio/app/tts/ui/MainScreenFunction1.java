/*
 * Serves two different one-argument callbacks with one class: a page-jump handler that takes an
 * Integer, and a pronunciation-rule list builder that takes an r_2. Each constructor sets the kind
 * and loads the shared fields in its own layout. As a result, stateHolderS and preferences hold
 * different types per kind, and invoke casts them back following that layout.
 */
package com.belbelio.app.tts.ui;

import O.X0_2;
import O.b0_2;

import android.content.Context;

import com.belbelio.app.app.ui.MainViewModel;
import com.belbelio.app.data.reader.PronunciationRuleStore;

import kotlin.jvm.functions.Function1;

import y.r_2;

public final class MainScreenFunction1 implements Function1 {
    public final int kind;
    public final Object firstArg;
    public final O.d0_2 stateHolderO;
    public final O.d0_2 stateHolderP;
    public final O.d0_2 stateHolderQ;
    /**
     * Holds the document holder for kind 1 and the Context for kind 0.
     */
    public final Object stateHolderS;
    /**
     * Holds the PronunciationRuleStore for kind 1 and the b0_2 reader position for kind 0.
     */
    public final Object preferences;

    public MainScreenFunction1(X0_2 pronunciationRule, O.d0_2 rulesState, O.d0_2 nextId, O.d0_2 pendingId, O.d0_2 document, PronunciationRuleStore preferencesStore) {
        this.kind = 1;
        this.firstArg = pronunciationRule;
        this.stateHolderO = rulesState;
        this.stateHolderP = nextId;
        this.stateHolderQ = pendingId;
        this.stateHolderS = document;
        this.preferences = preferencesStore;
    }

    public MainScreenFunction1(MainViewModel mainViewModel, Context context, O.d0_2 stateHolderO, O.d0_2 stateHolderP, O.d0_2 stateHolderQ, b0_2 readerPosition) {
        this.kind = 0;
        this.firstArg = mainViewModel;
        this.stateHolderS = context;
        this.stateHolderO = stateHolderO;
        this.stateHolderP = stateHolderP;
        this.stateHolderQ = stateHolderQ;
        this.preferences = readerPosition;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                Object viewModel = this.firstArg;
                O.d0_2 stateHolder = this.stateHolderQ;
                Object readerPosition = this.preferences;
                Object context = this.stateHolderS;
                // Unboxing the argument throws NullPointerException on null, and the cast throws
                // ClassCastException for a non-Integer.
                return MainScreenKt$MainScreen$21.onPageJumpRequest((MainViewModel) viewModel, (Context) context, this.stateHolderO, this.stateHolderP, stateHolder, (b0_2) readerPosition, ((Integer) obj).intValue());
            default:
                Object rule = this.firstArg;
                O.d0_2 pendingState = this.stateHolderQ;
                Object ruleStore = this.preferences;
                Object document = this.stateHolderS;
                // The argument is cast to r_2 and passed last, after the captured rule, holders
                // and store.
                return ReaderToolsScreensKt$PronunciationRulesScreen$4.buildRuleList((X0_2) rule, this.stateHolderO, this.stateHolderP, pendingState, (O.d0_2) document, (PronunciationRuleStore) ruleStore, (r_2) obj);
        }
    }
}
