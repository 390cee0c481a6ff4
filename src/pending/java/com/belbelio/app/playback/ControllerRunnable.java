/*
 * Lets a VocaMediaController action be posted as a Runnable. Mode 0 runs the static reconnect on
 * the held controller; any other mode calls its connect method directly.
 */
package com.belbelio.app.playback;

public final class ControllerRunnable implements Runnable {
    public final VocaMediaController controller;
    public final int mode;

    public ControllerRunnable(int i, VocaMediaController vocaMediaController) {
        this.mode = i;
        this.controller = vocaMediaController;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                VocaMediaController.reconnect(this.controller);
                break;
            default:
                this.controller.connect();
                break;
        }
    }
}
