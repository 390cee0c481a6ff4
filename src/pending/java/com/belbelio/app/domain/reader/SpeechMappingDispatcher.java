/*
 * Packs thirty one-argument speech, pronunciation, digest and code-reading functions into one
 * Function1 whose only state is the mode chosen at construction. invoke casts the argument to the
 * type the selected target expects and returns that target's result; no state is shared between
 * modes. Modes 0 through 28 are matched exactly, and every other value, including negatives, goes
 * to the default branch.
 */
package com.belbelio.app.domain.reader;

import C5.f_2;

import S4.y_2;

import com.belbelio.app.domain.importing.SpeechRun;
import com.belbelio.app.playback.ContentRevision;
import com.belbelio.app.playback.PlaybackStateStore;
import com.belbelio.app.playback.QueueContentStore;
import com.belbelio.app.service.CodeSpeechKt;
import com.belbelio.app.service.RenderCache;
import com.belbelio.app.service.SpeechProjectionKt;
import com.belbelio.app.service.SpeechTextKt;
import com.belbelio.app.service.SpokenForms;

import kotlin.jvm.functions.Function1;

import n5.e_2;

// Shared dispatcher for many single-argument speech mapping functions, selected by mode.
public final class SpeechMappingDispatcher implements Function1 {
    /**
     * Fixed for the life of the object. A wrong mode is not rejected: it selects a different
     * mapping, and the mismatched cast then throws ClassCastException.
     */
    public final int mode;

    public SpeechMappingDispatcher(int i) {
        this.mode = i;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                // Modes 0 and 19 both take a PronunciationRule, and modes 1 and 20 both take y_2,
                // but each pair routes to different owners.
                return PronunciationRules.isEnabled((PronunciationRule) obj);
            case 1:
                return PronunciationRules.ruleOf((y_2) obj);
            case 2:
                // Modes 2, 6, 8 and 18 all map a boxed Byte, each through a different owner's
                // formatter.
                return ContentRevision.hexByte((Byte) obj);
            case 3:
                return ContentRevision.rawRunKey((SpeechRun) obj);
            case 4:
                return ContentRevision.ttsRunKey((SpeechRun) obj);
            case 5:
                // Modes 5 and 7 both take f_2 and return whatever the respective store's
                // configureJson returns.
                return PlaybackStateStore.configureJson((f_2) obj);
            case 6:
                return QueueContentStore.formatDigestByte((Byte) obj);
            case 7:
                return QueueContentStore.configureJson((f_2) obj);
            case 8:
                // static member reached through a typed null reference
                return ((QueueContentStore.Companion) null).formatHexByte((Byte) obj);
            case 9:
                // Modes 9 and 10 take a String and mode 24 takes an Integer. The remaining
                // code-speech, speech-text and spoken-form modes take e_2.
                return CodeSpeechKt.spokenCodeToken((String) obj);
            case 10:
                return CodeSpeechKt.camelCaseWord((String) obj);
            case 11:
                return CodeSpeechKt.semicolonWords((e_2) obj);
            case 12:
                return CodeSpeechKt.plusWords((e_2) obj);
            case 13:
                return CodeSpeechKt.hyphenWords((e_2) obj);
            case 14:
                return CodeSpeechKt.underscoreWords((e_2) obj);
            case 15:
                return CodeSpeechKt.apostropheWords((e_2) obj);
            case 16:
                return CodeSpeechKt.joinedApostropheWords((e_2) obj);
            case 17:
                return CodeSpeechKt.codeSymbolWords((e_2) obj);
            case 18:
                return RenderCache.formatByte((Byte) obj);
            case 19:
                return SpeechProjectionKt.isRuleEnabled((PronunciationRule) obj);
            case 20:
                return SpeechProjectionKt.unwrapRule((y_2) obj);
            case 21:
                return SpeechTextKt.spokenLinkOfMatch((e_2) obj);
            case 22:
                return SpeechTextKt.comparisonOfMatch((e_2) obj);
            case 23:
                return SpeechTextKt.nestedGroupOfMatch((e_2) obj);
            case 24:
                return SpeechTextKt.isUnspokenCharacter((Integer) obj);
            case 25:
                return SpeechTextKt.groupOneOfMatch((e_2) obj);
            case 26:
                return SpokenForms.slashDotWords((e_2) obj);
            case 27:
                return SpokenForms.articleFormWords((e_2) obj);
            case 28:
                return SpokenForms.atSignWords((e_2) obj);
            // Reached by mode 29 and by any value outside 0 to 28, for example 40 or -1.
            default:
                return SpokenForms.hashIdentifierWords((e_2) obj);
        }
    }
}
