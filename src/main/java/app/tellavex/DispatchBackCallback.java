/*
 * Runs the function currently held in the given state on each back press, so a newer function
 * placed in the state takes effect without re-registering the callback.
 */
package app.tellavex;

import androidx.activity.OnBackPressedCallback;

import kotlin.jvm.functions.Function0;

import androidx.compose.runtime.State;

public final class DispatchBackCallback extends OnBackPressedCallback {
    public final State callbackState;

    public DispatchBackCallback(State documentSource, boolean enabled) {
        super(enabled);
        this.callbackState = documentSource;
    }

    @Override
    public final void handleOnBackPressed() {
        ((Function0) this.callbackState.getValue()).invoke();
    }
}
