/*
 * Forwards a launch request to the launcher found in the holder at call time, so the holder can be
 * filled after this object is made.
 */
package app.tellavex;

import java.io.Serializable;

import kotlin.Unit;

import result.RegisteredLauncher;
import result.ResultLauncher;

public final class ActivityLauncherCallback extends ResultLauncher {
    public final LauncherHolder launcherHolder;

    public ActivityLauncherCallback(LauncherHolder launcherHolder) {
        this.launcherHolder = launcherHolder;
    }

    @Override
    public final void launch(Serializable serializable) {
        RegisteredLauncher launcher = this.launcherHolder.launcher;
        Unit unit = null;
        if (launcher != null) {
            launcher.start(serializable);
            unit = Unit.INSTANCE;
        }
        // unit stays null only when no launcher was set, which makes launch throw instead of doing
        // nothing.
        if (unit == null) {
            throw new IllegalStateException("Launcher has not been initialized");
        }
    }
}
