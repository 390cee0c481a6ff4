/*
 * Listens for children being added to or removed from a CoordinatorLayout and relays each event to
 * the listener held in the coordinator's field, skipping the relay when that field is null.
 */
package app.coordinator;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class CoordinatorHierarchyListener implements android.view.ViewGroup.OnHierarchyChangeListener {

    public final CoordinatorLayout coordinator;

    public CoordinatorHierarchyListener(CoordinatorLayout coordinator) {
        this.coordinator = coordinator;
    }

    @Override
    public final void onChildViewAdded(View view, View view2) {
        android.view.ViewGroup.OnHierarchyChangeListener onHierarchyChangeListener =
                this.coordinator.D;
        if (onHierarchyChangeListener != null) {
            onHierarchyChangeListener.onChildViewAdded(view, view2);
        }
    }

    @Override
    public final void onChildViewRemoved(View view, View view2) {
        // On removal the coordinator's o(2) runs before the relay, so any listener sees the
        // coordinator after that call.
        this.coordinator.o(2);
        android.view.ViewGroup.OnHierarchyChangeListener onHierarchyChangeListener =
                this.coordinator.D;
        if (onHierarchyChangeListener != null) {
            onHierarchyChangeListener.onChildViewRemoved(view, view2);
        }
    }
}
