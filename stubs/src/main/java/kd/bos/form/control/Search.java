/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A search box keeps its enter listeners; fireEnter runs them with the text the user typed.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        addOnce(enterListeners, listener);
    }

    public void fireEnter(String text) {
        SearchEnterEvent evt = new SearchEnterEvent(this, text);
        for (SearchEnterListener listener : new ArrayList<>(enterListeners)) {
            listener.search(evt);
        }
    }
}
