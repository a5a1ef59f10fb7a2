/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a tab
 * control; it keeps the current tab page and fires tabSelected when the user selects a page.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        addOnce(tabSelectListeners, listener);
    }

    /** The page last selected; at first the first page. */
    public String getCurrentTab() {
        return currentTab != null || getItems().isEmpty() ? currentTab : getItems().get(0).getKey();
    }

    /** Activating a page selects it as the user would: the select listeners run (no page or a closed form: nothing). */
    public void activeTab(String tabKey) {
        if (tabKey != null && !(getView() instanceof FormView && ((FormView) getView()).isClosed())) {
            selectTab(tabKey);
        }
    }

    /** The user selects a tab page. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
            listener.tabSelected(evt);
        }
    }
}
