/*
 * Exposes a composition local whose value falls back to UuidProvider.noOwner when no ancestor
 * provides one; a newly provided value counts as a change only if it is not structurally equal to
 * the old one.
 */
package app.tellavex;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;
import androidx.compose.runtime.SnapshotStateKt;

/**
 * One shared instance, built with UuidProvider.noOwner.
 */
public abstract class SaverHolder {
    public static final ProvidableCompositionLocal saver =
            CompositionLocalKt.compositionLocalOf(SnapshotStateKt.structuralEqualityPolicy(), UuidProvider.noOwner);
}
