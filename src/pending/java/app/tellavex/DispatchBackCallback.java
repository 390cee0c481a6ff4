package app.tellavex;

import androidx.activity.OnBackPressedCallback;

import kotlin.jvm.functions.Function0;

import runtime.DocumentSource;

/**
 * The state is read each time the callback runs, so the latest Function0 in it is invoked.
 */
public final class DispatchBackCallback extends OnBackPressedCallback {
    public final DocumentSource callbackState;

    public DispatchBackCallback(DocumentSource documentSource, boolean enabled) {
        super(enabled);
        this.callbackState = documentSource;
    }

    @Override
    public final void b() {
        ((Function0) this.callbackState.getValue()).invoke();
    }
}
