/*
 * Tests a NostrEvent against one captured timestamp through hasCreatedAt. The profile fetch
 * helper's version runs when kind is 0, and NostrRelayClient's version runs for any other kind.
 * The timestamp is a primitive long, so it is fixed when the instance is created.
 */
package com.belbelio.app.data.reader;

import com.belbelio.app.domain.reader.NostrEvent;

import kotlin.jvm.functions.Function1;

public final class NostrEventTimestampFunction1 implements Function1 {
   // selects which lambda body invoke() runs
   public final int kind;

   public final long timestamp;

   public NostrEventTimestampFunction1(int kind, long timestamp) {
      this.kind = kind;
      this.timestamp = timestamp;
   }

   @Override
   public final Object invoke(Object value) {
      switch (this.kind) {
      case 0:
         return NostrRelayClient$fetchFeed$profiles$1.hasCreatedAt(this.timestamp, (NostrEvent) value);
      default:
         return NostrRelayClient.hasCreatedAt(this.timestamp, (NostrEvent) value);
      }
   }
}
