package app.tellavex;

import runtime.CompositionLocal2;

/**
 * One shared instance, built with UuidProvider.nullProvider.
 */
public abstract class SaverHolder {
    public static final CompositionLocal2 saver = new CompositionLocal2(UuidProvider.nullProvider);
}
