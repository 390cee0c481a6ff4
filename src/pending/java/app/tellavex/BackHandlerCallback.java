/*
 * Keeps at most one session, built from the given scope and the function currently held in the
 * document source, and feeds it back events. d replaces any session with one created with the flag
 * true, c sends each event into its channel, b closes the channel, and a cancels the session.
 */
package app.tellavex;

import androidx.activity.BackEventCompat;
import androidx.activity.OnBackPressedCallback;

import kotlin.jvm.functions.Function2;

import observable.ObservableValue;

import reader.ReaderSelection;

import runtime.DocumentSource;

import session.CoroutineScopeHolder;

public final class BackHandlerCallback extends OnBackPressedCallback {
    public CoroutineScopeHolder session;

    public final ReaderSelection scope;

    public final DocumentSource lazyFactory;

    public BackHandlerCallback(boolean enabled, ReaderSelection coroutineScope, DocumentSource documentSource) {
        super(enabled);
        this.scope = coroutineScope;
        this.lazyFactory = documentSource;
    }

    @Override
    public final void a() {
        CoroutineScopeHolder physicsSession = this.session;
        if (physicsSession != null) {
            physicsSession.cancel();
            // Clearing the flag after cancelling means a later b call treats this session as a
            // leftover and replaces it.
            physicsSession.isPredictiveBack = false;
        }
    }

    @Override
    public final void b() {
        CoroutineScopeHolder physicsSession = this.session;
        // A leftover non-predictive session is dropped so each press starts a fresh one.
        if (physicsSession != null && !physicsSession.isPredictiveBack) {
            physicsSession.cancel();
            this.session = null;
        }
        // When no session exists, for instance a press with no prior events, a new one is built
        // with the flag false before its channel is closed.
        if (this.session == null) {
            this.session = new CoroutineScopeHolder(this.scope, false, (Function2) this.lazyFactory.getValue());
        }
        CoroutineScopeHolder physicsSession2 = this.session;
        if (physicsSession2 != null) {
            ((ObservableValue) physicsSession2.channel).close(null);
            physicsSession2.isPredictiveBack = false;
        }
    }

    @Override
    public final void c(BackEventCompat backEvent) {
        super.c(backEvent);
        CoroutineScopeHolder physicsSession = this.session;
        if (physicsSession != null) {
            ((ObservableValue) physicsSession.channel).send(backEvent);
        }
    }

    @Override
    public final void d(BackEventCompat backEvent) {
        super.d(backEvent);
        CoroutineScopeHolder physicsSession = this.session;
        if (physicsSession != null) {
            physicsSession.cancel();
        }
        // The function is read from the document source again here, so each new session uses its
        // current value.
        this.session = new CoroutineScopeHolder(this.scope, true, (Function2) this.lazyFactory.getValue());
    }
}
