/*
 * Exposes four per-client helpers of NostrRelayClient as one Function1, passing the captured
 * client along with the argument. NostrArticle arguments go to profileKeysOf or mentionKeysOf, and
 * e_2 arguments go to decodeNpubKey or decodeProfileNpub.
 */
package com.belbelio.app.data.reader;

import com.belbelio.app.domain.reader.NostrArticle;

import n5.e_2;

import kotlin.jvm.functions.Function1;

public final class NostrRelayClientFunction1 implements Function1 {
   // selects which lambda body invoke() runs
   public final int kind;
   public final NostrRelayClient client;

   public NostrRelayClientFunction1(NostrRelayClient client, int kind) {
      this.kind = kind;
      this.client = client;
   }

   @Override
   public final Object invoke(Object value) {
      int kind = this.kind;
      NostrRelayClient client = this.client;
      // Case order has no effect here. Kind 0 calls decodeNpubKey, 1 calls mentionKeysOf and 2
      // calls decodeProfileNpub. Any other kind, including 3 and negatives, calls profileKeysOf.
      // The argument must therefore be a NostrArticle for 1 and the default, and an e_2 for 0 and
      // 2.
      switch (kind) {
         default:
            return NostrRelayClient.profileKeysOf(client, (NostrArticle) value);
         case 1:
            return NostrRelayClient.mentionKeysOf(client, (NostrArticle) value);
         case 2:
            e_2 profileMessage = (e_2) value;
            return NostrRelayClient.decodeProfileNpub(client, profileMessage);
         case 0:
            e_2 keyMessage = (e_2) value;
            return NostrRelayClient.decodeNpubKey(client, keyMessage);
      }
   }
}
