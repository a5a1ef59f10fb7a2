/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its export framework).
 */
package kd.hr.expt.common.plugin;

import kd.bos.orm.query.QFilter;

/** The filters and order of the rows to export, set by the plug-in. */
public class BeforeQueryPrimaryKeysEventArgs {

    private final String extParams;

    private QFilter[] qFilters = new QFilter[0];

    private String orderby;

    public BeforeQueryPrimaryKeysEventArgs(String extParams) {
        this.extParams = extParams;
    }

    public String getExtParams() {
        return extParams;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }
}
