/*
 * Checks a NostrEvent against one captured author string. Kind 0 asks whether it is a long-form
 * event by that author, and every other kind asks whether it is that author's outbox relay list.
 * The default label comes first in the switch, but Java still sends 0 to its own case.
 */
package com.belbelio.app.data.reader;

import com.belbelio.app.domain.reader.NostrEvent;

import kotlin.jvm.functions.Function1;

public final class NostrEventFunction1 implements Function1 {
   // selects which lambda body invoke() runs
   public final int kind;

   public final String author;

   public NostrEventFunction1(String author, int kind) {
      this.kind = kind;
      this.author = author;
   }

   @Override
   public final Object invoke(Object value) {
      int kind = this.kind;
      String author = this.author;
      NostrEvent event = (NostrEvent) value;
      switch (kind) {
      default:
         return NostrRelayClient.isOutboxRelayList(author, event);
      case 0:
         return NostrRelayClient$fetchFeed$2.isLongFormByAuthor(author, event);
      }
   }
}
