package app.tellavex

/** Stores the enabled flag on the callback and notifies its change listener. */
internal suspend fun FlagSetCoroutine(handler: BackHandlerCallback, enabled: Boolean) {
    handler.a = enabled
    val provideState = handler.c
    // The flag is written first, so the listener sees the new value. Nothing is called when c is
    // null.
    if (provideState != null) (provideState as () -> Unit)()
}
