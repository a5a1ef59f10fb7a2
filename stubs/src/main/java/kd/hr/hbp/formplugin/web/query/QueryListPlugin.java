/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name: the
 * base of list plug-ins over a query entity.
 */
package kd.hr.hbp.formplugin.web.query;

import kd.hr.hbp.business.service.query.ksql.KsqlConfig;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class QueryListPlugin extends HRDataBaseList {

    /** The KSQL settings a subclass gives its query list; none means the defaults. */
    protected KsqlConfig setCustomKSqlConfig() {
        return null;
    }
}
