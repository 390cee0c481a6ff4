/*
 * A ListIterator over a List that keeps one cursor between elements: next reads at the cursor and
 * then advances it, previous steps back and then reads, and add inserts at the cursor and moves
 * past the new element. next and previous store the index they read in lastRet, and set writes to
 * that index.
 */
package app.collections;

import java.util.List;
import java.util.ListIterator;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class IndexedListIterator implements ListIterator, KMappedMarker {

    public final Object list;
    public int cursor;
    private int lastRet;

    /**
     * The cursor is taken as given, so a starting cursor of 2 makes the first next() return
     * element 2 and the first previous() return element 1.
     */
    public IndexedListIterator(int cursor, List list) {
        this.list = list;
        this.cursor = cursor;
    }

    @Override
    public void add(Object element) {
        ((List) list).add(cursor++, element);
    }

    @Override
    public boolean hasNext() {
        return cursor < ((List) list).size();
    }

    @Override
    public boolean hasPrevious() {
        return cursor > 0;
    }

    @Override
    public Object next() {
        lastRet = cursor;
        return ((List<?>) list).get(cursor++);
    }

    @Override
    public int nextIndex() {
        return cursor;
    }

    @Override
    public Object previous() {
        lastRet = --cursor;
        return ((List<?>) list).get(cursor);
    }

    @Override
    public int previousIndex() {
        return cursor - 1;
    }

    /**
     * Deletes the element just before the cursor and moves the cursor back one place, so a later
     * next() still returns the element that followed the removed one.
     */
    @Override
    public void remove() {
        ((List) list).remove(--cursor);
    }

    @Override
    public void set(Object element) {
        ((List<Object>) list).set(lastRet, element);
    }
}
