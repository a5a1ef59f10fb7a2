/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A base data (F7) editor: it keeps its filters and its F7 listeners. A click opens the lookup
 * list of the entity the field refers to (the metadata's refs): beforeF7Select runs on the
 * listeners with the lookup's show parameter, then (unless cancelled) the view shows it. The rows
 * picked there come back as the lookup's return data: the field takes them, then afterF7Select
 * runs.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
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

    /** A user click on the field opens its lookup. */
    @Override
    public boolean fireClick() {
        return fireBeforeF7Select(-1);
    }

    /**
     * Opens the lookup list of the entity the field refers to, for the given entry row (-1 for a
     * header field); the rows picked there come back through fireAfterF7Select.
     */
    public boolean fireBeforeF7Select(int row) {
        ListShowParameter parameter = new ListShowParameter();
        JSONObject refs = FormMetadataCache.getFormMeta(getView().getEntityId()).getJSONObject("refs");
        if (refs != null) {
            parameter.setBillFormId(refs.getString(getKey()));
        }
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
        parameter.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                if (e.getReturnData() instanceof ListSelectedRowCollection) {
                    fireAfterF7Select((ListSelectedRowCollection) e.getReturnData(), row);
                }
            }
        }, getKey()));
        getView().showForm(parameter);
        return true;
    }

    /** The rows picked in the lookup: the field (in the given row, -1 for a header field) takes them. */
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
