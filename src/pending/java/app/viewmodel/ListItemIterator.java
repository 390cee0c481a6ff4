package app.viewmodel;

import java.util.Iterator;
import java.util.NoSuchElementException;

import markers.MappedMarker;

import sparse.SparseConstants;
import sparse.SparseValues;

/**
 * Iterates the values of owner.items in index order. remove() marks the slot as deleted instead of
 * shifting the entries after it.
 */
public final class ListItemIterator implements Iterator, MappedMarker {
    public final ListHolder owner;
    public int index;
    public boolean canRemove;

    public ListItemIterator(ListHolder holder) {
        this.owner = holder;
        this.index = -1;
    }

    @Override
    public boolean hasNext() {
        return index + 1 < owner.items.size();
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        canRemove = true;
        index++;
        return owner.items.valueAt(index);
    }

    @Override
    public void remove() {
        if (!canRemove) {
            throw new IllegalStateException("You must call next() before you can remove an element");
        }
        SparseValues inner = owner.items;
        int i = this.index;
        ((BaseKey) inner.valueAt(i)).parent = null;
        // Steps back one, so the next call to next() reads slot i again instead of skipping it.
        this.index = i - 1;
        // Mark the slot as deleted and flag the array for later compaction.
        Object[] values = inner.values;
        Object deleted = SparseConstants.DELETED;
        // Only a live slot sets garbage. Removing a slot that is already deleted leaves the flag
        // unchanged.
        if (values[i] != deleted) {
            values[i] = deleted;
            inner.garbage = true;
        }
        this.canRemove = false;
    }
}
