/*
 * A FileFilter that delegates to RenderCache. Mode 0 accepts the files isCacheEntry accepts and
 * every other mode uses isTempEntry, so one class yields both filters.
 */
package com.belbelio.app.service;

import java.io.File;
import java.io.FileFilter;

public final class RenderCacheFileFilter implements FileFilter {
    public final int mode;

    public RenderCacheFileFilter(int i) {
        this.mode = i;
    }

    @Override
    public final boolean accept(File file) {
        switch (this.mode) {
            case 0:
                return RenderCache.isCacheEntry(file);
            default:
                return RenderCache.isTempEntry(file);
        }
    }
}
