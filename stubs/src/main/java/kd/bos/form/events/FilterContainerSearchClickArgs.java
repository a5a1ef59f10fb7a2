/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: the search of a list filter container.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {
    private final FilterParameter filterParameter;
    private final List<QFilter> fastQFilters;

    public FilterContainerSearchClickArgs(Object source, FilterParameter filterParameter, List<QFilter> fastQFilters) {
        super(source);
        this.filterParameter = filterParameter;
        this.fastQFilters = fastQFilters;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }
}
