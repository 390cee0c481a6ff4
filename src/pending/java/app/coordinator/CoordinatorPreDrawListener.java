/*
 * Before each draw of the view tree it calls the coordinator's o(0), then returns true so that
 * draw goes ahead.
 */
package app.coordinator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public final class CoordinatorPreDrawListener implements android.view.ViewTreeObserver.OnPreDrawListener {

    public final CoordinatorLayout coordinator;

    public CoordinatorPreDrawListener(CoordinatorLayout coordinator) {
        this.coordinator = coordinator;
    }

    @Override
    public final boolean onPreDraw() {
        this.coordinator.o(0);
        return true;
    }
}
