/*
 * Returns the FeedSourceType serializer on each invoke and captures no state.
 */
package com.belbelio.app.data.reader;

import kotlin.jvm.functions.Function0;

public final class FeedSourceTypeSupplier implements Function0 {
   @Override
   public final Object invoke() {
      return FeedSourceType.createSerializer();
   }
}
