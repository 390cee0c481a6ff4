/*
 * An event callback whose type chooses the branch taken in invoke. Every branch casts its argument
 * to MediaEvent and null-checks it through getClass, and only type 20 changes it, by setting
 * loadErrorFlag to 1. The five-argument constructor does not store any of its arguments and always
 * produces a type-20 action. onFinished casts its first argument and does nothing with it.
 */
package app.media;

import listeners.FinishedEvent;
import listeners.ListenerEvent;

import source.LoadData;
import source.LoadInfo;

import java.io.IOException;

public final class ConsumerAction implements ListenerEvent, FinishedEvent {

    public final int type;

    public ConsumerAction(int type) {
        this.type = type;
    }

    public ConsumerAction(MediaPositionInfo mediaPositionInfo, LoadInfo loadInfo, LoadData loadData, IOException error, boolean flag) {
        this(20);
    }

    @Override
    public void invoke(Object value) {
        int type = this.type;
        MediaEvent event = (MediaEvent) value;
        // Type 4 has no case of its own and falls to the default, which behaves like the other
        // types apart from 20.
        switch (type) {
            case 0: event.getClass(); return;
            case 1: event.getClass(); return;
            case 2: event.getClass(); return;
            case 3: event.getClass(); return;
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
            case 15: event.getClass(); return;
            case 16: event.getClass(); return;
            case 17: event.getClass(); return;
            case 18: event.getClass(); return;
            case 19: event.getClass(); return;
            case 20: event.getClass();
                event.loadErrorFlag = 1; return;
            case 21: event.getClass(); return;
            case 22: event.getClass(); return;
            case 23: event.getClass(); return;
            case 24: event.getClass(); return;
            case 25: event.getClass(); return;
            case 26: event.getClass(); return;
            case 27: event.getClass(); return;
            case 28: event.getClass(); return;
            default: event.getClass(); return;
        }
    }

    @Override
    public void onFinished(Object obj, androidx.media3.common.n_2 flags) {
        MediaEvent self = (MediaEvent) obj;
    }
}
