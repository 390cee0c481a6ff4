/*
 * Gathers thirteen stateless one-argument lambdas used by the feed and Nostr stores into one
 * Function1, chosen only by kind. They cover entry sequences and content references for adding or
 * removing feeds, picking a profile from a List, byte-to-hex conversion, entry ids and truncated
 * titles, and three JSON configuration blocks applied to an f_2 argument.
 */
package com.belbelio.app.data.reader;

import C5.f_2;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class FeedStoreFunction1 implements Function1 {
   // selects which lambda body invoke() runs
   public final int kind;

   public FeedStoreFunction1(int kind) {
      this.kind = kind;
   }

   @Override
   public final Object invoke(Object value) {
      // The argument is cast to the type the kind expects; kinds 5 and 9 take a Byte. Any kind
      // from 12 up, or below 0, runs the pronunciation rule store's JSON configuration.
      switch(this.kind) {
      case 0:
         return FeedInboxStore$addOrRefresh$2.entrySequence((SavedFeed)value);
      case 1:
         return FeedInboxStore$addOrRefresh$2.contentRefOf((SavedFeedEntry)value);
      case 2:
         return FeedInboxStore$removeFeed$2.entrySequence((SavedFeed)value);
      case 3:
         return FeedInboxStore$removeFeed$2.contentRefOf((SavedFeedEntry)value);
      case 4:
         return NostrRelayClient$fetchFeed$profiles$1.pickLatestProfile((List)value);
      case 5:
         return FeedInboxStore.byteToHex((Byte)value);
      case 6:
         return FeedInboxStore.stableIdOf((SavedFeedEntry)value);
      case 7:
         return FeedInboxStore.truncateEntryTitle((SavedFeedEntry)value);
      case 8:
         return FeedInboxStore.configureJson((f_2)value);
      case 9:
         return NostrContentStore.hexByte((Byte)value);
      case 10:
         return NostrRelayClient.configureJson((f_2)value);
      case 11:
         return NostrRelayClient.latestProfileOf((List)value);
      default:
         return PronunciationRuleStore.configureJson((f_2)value);
      }
   }
}
