/*
 * Tests items against one captured NostrAddress. Kind 0 checks a NostrEvent with the
 * fetchAddressed helper, and any other kind checks a NostrArticle with the top-level
 * matchesAddress. Both kinds return the delegated result. The argument must be the type that kind
 * casts to, or ClassCastException is thrown.
 */
package com.belbelio.app.data.reader;

import com.belbelio.app.domain.reader.NostrAddress;
import com.belbelio.app.domain.reader.NostrArticle;
import com.belbelio.app.domain.reader.NostrEvent;

import kotlin.jvm.functions.Function1;

public final class NostrAddressFunction1 implements Function1 {
   // selects which lambda body invoke() runs
   public final int kind;

   public final NostrAddress address;

   public NostrAddressFunction1(NostrAddress address, int kind) {
      this.kind = kind;
      this.address = address;
   }

   @Override
   public final Object invoke(Object value) {
      int kind = this.kind;
      NostrAddress address = this.address;
      switch (kind) {
      case 0:
         NostrEvent event = (NostrEvent) value;
         return NostrRelayClient$fetchAddressed$article$1.matchesAddress(address, event);
      default:
         NostrArticle article = (NostrArticle) value;
         return NostrRelayClientKt.matchesAddress(address, article);
      }
   }
}
