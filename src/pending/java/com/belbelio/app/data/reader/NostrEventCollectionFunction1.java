/*
 * Checks a NostrEvent against a captured collection of keys. Kind 0 views the collection as a List
 * for the profile fetch helper, and any other kind views it as a Set for matchesProfileKeys. The
 * field only has the common Collection type, so the instance must be built with the concrete type
 * its kind casts to.
 */
package com.belbelio.app.data.reader;

import com.belbelio.app.domain.reader.NostrEvent;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;

public final class NostrEventCollectionFunction1 implements Function1 {
   // selects which lambda body invoke() runs
   public final int kind;

   public final Collection keys;

   public NostrEventCollectionFunction1(int kind, Collection keys) {
      this.kind = kind;
      this.keys = keys;
   }

   @Override
   public final Object invoke(Object value) {
      int kind = this.kind;
      Collection keys = this.keys;
      switch (kind) {
      case 0:
         return NostrRelayClient$fetchFeed$profiles$1.isProfileForKeys((List) keys, (NostrEvent) value);
      default:
         return NostrRelayClient.matchesProfileKeys((Set) keys, (NostrEvent) value);
      }
   }
}
