/*
 * Wraps two predicates over a captured pair whose meaning depends on the kind. Kind 0 checks a
 * relay String with isRelayAllowed, using a List in first and a Function1 in second. Any other
 * kind checks a SavedFeedEntry with isEntryValid, using a SavedFeed in first and a FeedInboxStore
 * in second.
 */
package com.belbelio.app.data.reader;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class FeedInboxStoreFunction1 implements Function1 {
   // selects which lambda body invoke() runs
   public final int kind;

   public final Object first;

   public final Object second;

   public FeedInboxStoreFunction1(Object first, int kind, Object second) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public final Object invoke(Object value) {
      switch (this.kind) {
      case 0:
         String relay = (String) value;
         return NostrRelayClientKt$safeDirectEventRelays$2.isRelayAllowed((List) this.first, (Function1) this.second, relay);
      default:
         FeedInboxStore store = (FeedInboxStore) this.second;
         SavedFeedEntry entry = (SavedFeedEntry) value;
         return FeedInboxStore.isEntryValid((SavedFeed) this.first, store, entry);
      }
   }
}
