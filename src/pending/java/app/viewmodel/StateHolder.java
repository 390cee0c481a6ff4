/*
 * A mutable holder for a Node and two flags, which start as null and false.
 */
package app.viewmodel;

public final class StateHolder {
    public Node node = null;
    public boolean enabled = false;
    public boolean visible = false;
}
