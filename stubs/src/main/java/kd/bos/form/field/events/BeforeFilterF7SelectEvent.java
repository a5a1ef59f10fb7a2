/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.form.field.events;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

/** The lookup of a list's filter field (named by its field name); its filters are the custom ones. */
public class BeforeFilterF7SelectEvent extends BeforeF7SelectEvent {

    private final String fieldName;

    public BeforeFilterF7SelectEvent(Object source, String fieldName, FormShowParameter formShowParameter) {
        super(source, null, -1, formShowParameter);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return getCustomQFilters();
    }
}
