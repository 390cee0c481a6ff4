package app.viewmodel;

import java.util.Iterator;
import java.util.NoSuchElementException;

import androidx.collection.SparseArrayCompat;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Iterates the values of owner.getNodes() in index order. remove() marks the slot as deleted instead of
 * shifting the entries after it.
 */
public final class ListItemIterator implements Iterator, KMappedMarker {
    public final NavGraph owner;
    public int index;
    public boolean canRemove;

    public ListItemIterator(NavGraph holder) {
        this.owner = holder;
        this.index = -1;
    }

    @Override
    public boolean hasNext() {
        return index + 1 < owner.getNodes().size();
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        canRemove = true;
        index++;
        return owner.getNodes().valueAt(index);
    }

    @Override
    public void remove() {
        if (!canRemove) {
            throw new IllegalStateException("You must call next() before you can remove an element");
        }
        SparseArrayCompat<NavDestination> inner = owner.getNodes();
        int i = this.index;
        inner.valueAt(i).setParent(null);
        // Steps back one, so the next call to next() reads slot i again instead of skipping it.
        this.index = i - 1;
        // Marks the slot as deleted and flags the array for later compaction.
        inner.removeAt(i);
        this.canRemove = false;
    }
}
