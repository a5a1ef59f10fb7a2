/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** Base data created by one of the organizations; with includeShared, also that of no organization. */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeShared) {
        QFilter filter = new QFilter("createorg", "in", orgIds);
        return includeShared ? filter.or(new QFilter("createorg", "is null", null)) : filter;
    }
}
