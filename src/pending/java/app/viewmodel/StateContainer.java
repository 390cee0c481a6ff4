/*
 * Holds one StateHolder, which is created with the container and never replaced.
 */
package app.viewmodel;

public final class StateContainer {
    public final StateHolder state = new StateHolder();
}
