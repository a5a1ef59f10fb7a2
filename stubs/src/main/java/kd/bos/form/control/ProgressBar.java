/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * The bar keeps its percent and whether it runs; while it runs, the client's polling (the
 * console launcher, after each command) calls fireProgress for each tick, which asks the
 * progress listeners and takes the progress they set.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> progressListeners = new ArrayList<>();

    private int percent;

    private boolean running;

    public void addProgressListener(ProgresssListener listener) {
        addOnce(progressListeners, listener);
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void fireProgress() {
        ProgressEvent evt = new ProgressEvent(this, percent);
        for (ProgresssListener listener : new ArrayList<>(progressListeners)) {
            listener.onProgress(evt);
        }
        percent = evt.getProgress();
    }
}
