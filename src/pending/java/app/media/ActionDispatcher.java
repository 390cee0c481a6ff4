/*
 * One class implements four callback interfaces, and the selector given at construction decides
 * what accept, apply and invoke do with their argument. accept either releases a holder entry's
 * releasable or shuts down an executor. apply turns an object into a Bundle, a string or a field
 * value, and selector 20 creates a selector-22 instance to map list entries. invoke casts its
 * argument to MediaEvent and does nothing more. decodeBitmap is a static helper that turns decoder
 * failures into DecodeException.
 */
package app.media;

import listeners.ListenerEvent;
import listeners.ValueConsumer;

import collect.FixedList;
import collect.FixedListIterator;
import collect.ListCopies;
import collect.ListViews;

import decoder.DecoderCallback;

import decoding.DecodeException;

import functions.Mapper;

import source.GroupList;
import source.HolderEntry;
import source.Period;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.media3.common.E0_2;
import androidx.media3.common.L_2;
import androidx.media3.common.U_2;
import androidx.media3.common.x0_2;
import androidx.media3.common.x_2;

import components.NamedComponent;

import pairs.ValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public final class ActionDispatcher implements ListenerEvent, DecoderCallback, Mapper, ValueConsumer {

    public final int selector;

    public ActionDispatcher(int selector) {
        this.selector = selector;
    }

    /**
     * A U_2 failure becomes a DecodeException whose message gives both the array length and the
     * input length; an IOException is wrapped as is, and unchecked exceptions propagate unchanged.
     */
    public static Bitmap decodeBitmap(byte[] bytes, int length) throws DecodeException {
        try {
            return a.a_2.p(bytes, length, -1);
        } catch (U_2 e) {
            throw new DecodeException("Could not decode image data with BitmapFactory. (data.length = " + bytes.length + ", input length = " + length + ")", e);
        } catch (IOException e2) {
            throw new DecodeException(e2);
        }
    }

    /**
     * Empty, so release has no effect on this dispatcher.
     */
    @Override
    public void release() {
    }

    @Override
    public void accept(Object obj) {
        // Selector 21 releases the entry's releasable; every other selector treats the argument as
        // an ExecutorService and calls shutdown, which stops new tasks from being accepted but
        // lets tasks already submitted run.
        switch (selector) {
            case 21: HolderEntry entry = (HolderEntry) obj;
                entry.releasable.release();
                break;
            default: ExecutorService executorService = (ExecutorService) obj;
                executorService.shutdown();
                break;
        }
    }

    @Override
    public Object apply(Object obj) {
        switch (selector) {
            // The getClass calls in this method act as null checks, so a null argument throws
            // NullPointerException before any work is done.
            case 19: NamedComponent component = (NamedComponent) obj;
                    component.getClass();
                    return component.getClass().getSimpleName();
            // Maps each entry of the period's group list through a selector-22 dispatcher, which
            // reads field c, and passes the mapped view to ListCopies.copyOf.
            case 20: return ListCopies.copyOf(ListViews.mapped(new ActionDispatcher(22), ((Period) obj).groupList().entries));
            case 22: return ((E0_2) obj).c;
            case 23: return ((ValuePair) obj).first;
            case 24: return ((ValuePair) obj).second;
            case 25: GroupList groupList = (GroupList) obj;
                groupList.getClass();
                Bundle bundle = new Bundle();
                FixedList groups = groupList.entries;
                // The list is presized to the group count, and each entry's c() result is added in
                // order before the list is stored under ENTRIES_KEY.
                ArrayList arrayList = new ArrayList(groups.length);
                FixedListIterator iterator = groups.listIterator(0);
                while (iterator.hasNext()) {
                    arrayList.add(((E0_2) iterator.next()).c());
                }
                bundle.putParcelableArrayList(GroupList.ENTRIES_KEY, arrayList);
                return bundle;
            case 27: x_2 entry = (x_2) obj;
                return entry.a + ": " + entry.b;
            case 28: x0_2 info = (x0_2) obj;
                info.getClass();
                Bundle bundle2 = new Bundle();
                // Zero values are left out of the Bundle, so a missing key stands for 0.
                if (info.n != 0) bundle2.putInt(x0_2.q, info.n);
                if (info.o != 0) bundle2.putInt(x0_2.r, info.o);
                if (info.p != 0) bundle2.putInt(x0_2.s, info.p);
                return bundle2;
            // The default case builds a Bundle from an L_2: field a is always stored, while null
            // strings and zero ints are left out.
            default: L_2 item = (L_2) obj;
                item.getClass();
                Bundle bundle3 = new Bundle();
                bundle3.putParcelable(L_2.h, item.a);
                if (item.b != null) bundle3.putString(L_2.i, item.b);
                if (item.c != null) bundle3.putString(L_2.j, item.c);
                if (item.d != 0) bundle3.putInt(L_2.k, item.d);
                if (item.e != 0) bundle3.putInt(L_2.l, item.e);
                if (item.f != null) bundle3.putString(L_2.m, item.f);
                if (item.g != null) bundle3.putString(L_2.n, item.g);
                return bundle3;
        }
    }

    @Override
    public void invoke(Object it) {
        // The cast runs before the switch, so every selector rejects an argument that is not a
        // MediaEvent.
        MediaEvent event = (MediaEvent) it;
        switch (selector) {
            case 0: event.getClass(); return;
            case 1: event.getClass(); return;
            case 2: event.getClass(); return;
            case 3: event.getClass(); return;
            case 4: event.getClass(); return;
            case 5: event.getClass(); return;
            case 6: event.getClass(); return;
            case 7: event.getClass(); return;
            case 8: event.getClass(); return;
            case 9: event.getClass(); return;
            case 10: event.getClass(); return;
            case 11: event.getClass(); return;
            case 12: event.getClass(); return;
            case 13: event.getClass(); return;
            case 14: event.getClass(); return;
            default: event.getClass(); break;
        }
    }
}
