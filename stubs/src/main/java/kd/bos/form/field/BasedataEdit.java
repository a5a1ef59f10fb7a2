/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A base data (F7) editor: it keeps its filters and its F7 listeners. click opens the lookup
 * list: beforeF7Select runs on the listeners with the lookup's show parameter, then (unless
 * cancelled) the view shows it. fireAfterF7Select takes the rows picked in the lookup: the
 * field gets them, then afterF7Select runs.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    private List<QFilter> qFilters = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addOnce(beforeF7SelectListeners, listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        addOnce(afterF7SelectListeners, listener);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setQFilter(QFilter qFilter) {
        qFilters = new ArrayList<>();
        qFilters.add(qFilter);
    }

    @Override
    public void click() {
        fireBeforeF7Select(-1);
    }

    /** Opens the lookup for the field in the given entry row (-1 for a header field). */
    public boolean fireBeforeF7Select(int row) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setLookUp(true);
        parameter.setMultiSelect(this instanceof MulBasedataEdit);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, getModel().getProperty(getKey()), row, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            return false;
        }
        parameter.getListFilterParameter().getQFilters().addAll(qFilters);
        parameter.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
        getView().showForm(parameter);
        return true;
    }

    public void fireAfterF7Select(ListSelectedRowCollection rows, int row) {
        Object value;
        if (this instanceof MulBasedataEdit) {
            value = rows.getPrimaryKeyValues();
        } else {
            value = rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue();
        }
        if (row < 0) {
            getModel().setValue(getKey(), value);
        } else {
            getModel().setValue(getKey(), value, row);
        }
        AfterF7SelectEvent evt = new AfterF7SelectEvent(this, rows);
        for (AfterF7SelectListener listener : new ArrayList<>(afterF7SelectListeners)) {
            listener.afterF7Select(evt);
        }
    }
}
