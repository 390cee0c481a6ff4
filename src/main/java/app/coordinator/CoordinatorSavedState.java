/*
 * Carries a view's per-child saved states through a Parcel, keyed by int, on top of the parent
 * state kept by AbsSavedState. writeToParcel and the Parcel constructor must use the same order:
 * parent state, entry count, key array, then state array, with keys and states paired by position.
 */
package app.coordinator;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import androidx.customview.view.AbsSavedState;

public final class CoordinatorSavedState extends AbsSavedState {
    /**
     * The class-loader variant lets nested child states be read with the caller's loader; the
     * plain call passes null instead.
     */
    public static final Parcelable.Creator<CoordinatorSavedState> CREATOR = new Parcelable.ClassLoaderCreator<CoordinatorSavedState>() {
        @Override
        public CoordinatorSavedState createFromParcel(Parcel parcel, ClassLoader classLoader) {
            return new CoordinatorSavedState(parcel, classLoader);
        }

        @Override
        public CoordinatorSavedState createFromParcel(Parcel parcel) {
            return new CoordinatorSavedState(parcel, null);
        }

        @Override
        public CoordinatorSavedState[] newArray(int size) {
            return new CoordinatorSavedState[size];
        }
    };

    public SparseArray childStates;

    public CoordinatorSavedState(Parcelable parcelable) {
        super(parcelable);
    }

    public CoordinatorSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        int count = parcel.readInt();
        int[] keys = new int[count];
        parcel.readIntArray(keys);
        Parcelable[] states = parcel.readParcelableArray(classLoader);
        // Reading always yields a non-null SparseArray, even for count 0; for example count 2,
        // keys {5, 9} and states {a, b} give 5 to a and 9 to b.
        this.childStates = new SparseArray(count);
        for (int i = 0; i < count; i++) {
            this.childStates.append(keys[i], states[i]);
        }
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        SparseArray sparseArray = this.childStates;
        // A null map is written as an empty one, so reading it back gives an empty SparseArray
        // rather than null.
        int size = sparseArray != null ? sparseArray.size() : 0;
        parcel.writeInt(size);
        int[] keys = new int[size];
        Parcelable[] states = new Parcelable[size];
        for (int i2 = 0; i2 < size; i2++) {
            keys[i2] = this.childStates.keyAt(i2);
            // Each stored value must be a Parcelable, or this cast throws.
            states[i2] = (Parcelable) this.childStates.valueAt(i2);
        }
        parcel.writeIntArray(keys);
        parcel.writeParcelableArray(states, i);
    }
}
