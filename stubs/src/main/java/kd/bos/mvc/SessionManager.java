/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: the open
 * views of the process by page id.
 */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new LinkedHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public synchronized IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    /** The open views, in the order they opened. */
    public synchronized List<IFormView> getViews() {
        return new ArrayList<>(views.values());
    }

    public synchronized void put(IFormView view) {
        views.put(view.getPageId(), view);
    }

    public synchronized void remove(String pageId) {
        views.remove(pageId);
    }

    public synchronized void clear() {
        views.clear();
    }
}
