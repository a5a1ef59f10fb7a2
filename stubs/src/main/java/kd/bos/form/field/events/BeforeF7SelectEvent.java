/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Carries the lookup's property, entry row and show parameter to listeners, which may add custom
 * filters or set cancel for BasedataEdit to read afterwards.
 */
public class BeforeF7SelectEvent extends EventObject {

    private final IDataEntityProperty property;

    private final int row;

    private final FormShowParameter formShowParameter;

    private final List<QFilter> customQFilters = new ArrayList<>();

    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
