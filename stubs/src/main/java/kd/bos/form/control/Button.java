/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A button keeps its upload listeners; fireUpload runs them for files the user uploaded.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Button extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        addOnce(uploadListeners, listener);
    }

    public void fireUpload(Object... urls) {
        UploadEvent evt = new UploadEvent(this, urls);
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(evt);
        }
    }
}
