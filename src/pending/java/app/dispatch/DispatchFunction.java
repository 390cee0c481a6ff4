/*
 * One Function1 class that can act as many different one-argument functions. The selector is fixed
 * at construction, and each invoke uses it to pick a static helper. The argument is cast to that
 * helper's parameter type and the helper's result is returned as it is. Selectors 0 to 28 each map
 * to their own case, and every other value goes to the default case.
 */
package app.dispatch;

import json.JsonBuilder;

import lambdas.ActionLambda;

import com.belbelio.app.data.repository.BookmarkContentFiles;
import com.belbelio.app.data.repository.BookmarkRepositoryImpl;
import com.belbelio.app.data.repository.WebContentRepositoryImpl;
import com.belbelio.app.diagnostics.AnonymousDiagnosticsSender;
import com.belbelio.app.diagnostics.AnonymousDiagnosticsSenderKt;
import com.belbelio.app.diagnostics.DiagnosticsPayloadKt;
import com.belbelio.app.diagnostics.NostrGiftWrapKt;
import com.belbelio.app.diagnostics.OkHttpDiagnosticsTransport;
import com.belbelio.app.diagnostics.Secp256k1Kt;
import com.belbelio.app.domain.importing.FootnotesKt;
import com.belbelio.app.domain.importing.InlineSpan;
import com.belbelio.app.domain.importing.MarkdownBlock;
import com.belbelio.app.domain.importing.MarkdownDocument;
import com.belbelio.app.domain.importing.MarkdownDocumentKt;
import com.belbelio.app.domain.importing.PlainTextNormalizer;
import com.belbelio.app.domain.reader.FeedEntry;
import com.belbelio.app.domain.reader.FeedParser;
import com.belbelio.app.domain.reader.NostrCodec;
import com.belbelio.app.domain.reader.NostrModelsKt;
import com.belbelio.app.tts.data.util.FileDiscoveryUtils;

import java.util.List;

import kotlin.jvm.functions.Function1;

import relay.RelayMessage;

/**
 * Function1 that forwards its argument to one of several functions, chosen by selector.
 */
public final class DispatchFunction implements Function1 {
    /**
     * Read on every invoke call and never changed, so each instance always routes to the same
     * helper.
     */
    public final int selector;

    public DispatchFunction(int selector) {
        this.selector = selector;
    }

    @Override
    public Object invoke(Object value) {
        // A value of the wrong type for the chosen case throws ClassCastException at the cast; for
        // example, selector 1 given a String fails before any helper runs.
        switch (selector) {
            case 0: return FileDiscoveryUtils.quoteArgument((String) value);
            // Cases 1, 2, 10, 11, 12, 14 and 17 and the default all take a Byte; of the
            // byte-formatting cases, only 27 takes an Integer.
            case 1: return FileDiscoveryUtils.formatHexByte((Byte) value);
            case 2: return BookmarkContentFiles.toHexByte((Byte) value);
            // Cases 3, 13 and 26 each pass a JsonBuilder to a configureJson helper and return
            // whatever that helper returns.
            case 3: return BookmarkRepositoryImpl.configureJson((JsonBuilder) value);
            // Cases 4, 5, 7, 15, 16, 21, 22 and 28 all take a RelayMessage.
            case 4: return WebContentRepositoryImpl.replaceBulletMatch((RelayMessage) value);
            case 5: return WebContentRepositoryImpl.toWordInfo((RelayMessage) value);
            case 6: return WebContentRepositoryImpl.toBulletLine((ActionLambda) value);
            case 7: return WebContentRepositoryImpl.matchedText((RelayMessage) value);
            // Cases 8, 9, 24 and 25 take a List<String>; the cast checks only that the value is a
            // List, not the type of its elements.
            case 8: return AnonymousDiagnosticsSender.isRelayTag((List<String>) value);
            case 9: return AnonymousDiagnosticsSender.relayUrlOf((List<String>) value);
            case 10: return AnonymousDiagnosticsSenderKt.formatByte((Byte) value);
            case 11: return DiagnosticsPayloadKt.formatHexByte((Byte) value);
            case 12: return NostrGiftWrapKt.hexByte((Byte) value);
            case 13: return OkHttpDiagnosticsTransport.configureJson((JsonBuilder) value);
            case 14: return Secp256k1Kt.formatHexByte((Byte) value);
            case 15: return FootnotesKt.labelOfMatch((RelayMessage) value);
            case 16: return FootnotesKt.emptyReplacement((RelayMessage) value);
            case 17: return FootnotesKt.formatByteAsText((Byte) value);
            // Unlike the other cases, case 18 calls through the MarkdownDocument companion object.
            case 18: return MarkdownDocument.Companion.collapseParagraph((String) value);
            case 19: return MarkdownDocumentKt.inlineSpanText((InlineSpan) value);
            case 20: return MarkdownDocumentKt.blockSpeechText((MarkdownBlock) value);
            case 21: return PlainTextNormalizer.speechWordFromWrappedMatch((RelayMessage) value);
            case 22: return PlainTextNormalizer.speechWordFromSpacedMatch((RelayMessage) value);
            case 23: return FeedParser.entryStableId((FeedEntry) value);
            case 24: return NostrCodec.isRelayTag((List<String>) value);
            case 25: return NostrCodec.relayUrlFromTag((List<String>) value);
            case 26: return NostrCodec.configureJson((JsonBuilder) value);
            case 27: return NostrCodec.formatHexByte((Integer) value);
            case 28: return NostrCodec.speechMentionText((RelayMessage) value);
            // Negative selectors and any selector above 28 also end up here.
            default: return NostrModelsKt.formatByte((Byte) value);
        }
    }
}
