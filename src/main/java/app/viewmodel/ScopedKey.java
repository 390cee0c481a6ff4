/*
 * A NavDestination subclass whose equality defers to NavDestination's after a ScopedKey type
 * check; hashCode multiplies the inherited hash by 961.
 */
package app.viewmodel;

import androidx.navigation.NavDestination;
import androidx.navigation.Navigator;

public final class ScopedKey extends NavDestination {

    public ScopedKey(Navigator<? extends NavDestination> source) {
        super(source);
    }

    @Override
    public boolean equals(Object other) {
        return this == other
                || (other != null && other instanceof ScopedKey && super.equals(other));
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 * 31;
    }
}
