/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * The panel keeps its attachments (one map each: url, name, size...); fireUpload adds the
 * uploaded ones and runs the upload listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        addOnce(uploadListeners, listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    public void remove(Map<String, Object> attachment) {
        attachments.remove(attachment);
    }

    @SafeVarargs
    public final void fireUpload(Map<String, Object>... uploaded) {
        for (Map<String, Object> attachment : uploaded) {
            attachments.add(attachment);
        }
        UploadEvent evt = new UploadEvent(this, uploaded);
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(evt);
        }
    }
}
