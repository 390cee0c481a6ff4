/*
 * Maps each boxed Byte through formatHexDigest from the generateCacheKey helper. It holds no
 * state, so one instance serves every byte.
 */
package com.belbelio.app.tts.data.repository;

import kotlin.jvm.functions.Function1;

public final class CacheKeyFunction implements Function1 {
    @Override
    public final Object invoke(Object obj) {
        return DocumentCacheRepositoryImpl$generateCacheKey$2.formatHexDigest((Byte) obj);
    }
}
