/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A control of one view: its key, its view, its tips, and the click and toolbar item listeners
 * added to it; fireClick and fireItemClick run them when the engine reports the user action.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.form.FormView;

public class Control implements ISuportClick {

    protected String key;

    protected IFormView view;

    private final List<ClickListener> clickListeners = new ArrayList<>();

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    private final List<Tips> tips = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** Whether the view hides this control (the view keeps visibility per key). */
    public boolean isInvisible() {
        return view instanceof FormView && !((FormView) view).isVisible(key);
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    /** Adds a listener once; adding it again keeps a single registration. */
    protected static <T> void addOnce(List<T> listeners, T listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void addClickListener(ClickListener listener) {
        addOnce(clickListeners, listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        addOnce(itemClickListeners, listener);
    }

    /** A user click: beforeClick on every listener, then click unless one cancelled it. */
    public boolean fireClick() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        EventObject evt = new EventObject(this);
        for (ClickListener listener : new ArrayList<>(clickListeners)) {
            listener.click(evt);
        }
        return true;
    }

    public void click() {
        fireClick();
    }

    /** A user click on a toolbar item: beforeItemClick, then itemClick unless cancelled. */
    public boolean fireItemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.itemClick(evt);
        }
        return true;
    }

    /** As the start prints it: its key. */
    @Override
    public String toString() {
        return key;
    }

    public void addTips(Tips tip) {
        tips.add(tip);
    }

    public List<Tips> getTips() {
        return tips;
    }
}
