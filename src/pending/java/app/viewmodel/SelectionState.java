/*
 * Selection state made of a two-slot array with both slots at -1, three flags that start false,
 * and selected starting at -1.
 */
package app.viewmodel;

import slots.SlotArray;

public final class SelectionState {
    public final SlotArray slots;
    public boolean changed = false;
    public boolean startSet = false;
    public boolean endSet = false;
    public int selected = -1;

    public SelectionState() {
        SlotArray array = new SlotArray(2);
        array.first = -1;
        array.second = -1;
        slots = array;
    }

}
