/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name: the
 * list data provider of a query entity. Here the query entity's rows come from the store like any
 * list's, through the host's list data provider; the KSQL settings are kept with it.
 */
package kd.hr.hbp.business.service.query.ksql;

import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;

public class KsqlListDataProvider extends ListDataProvider {

    private final IFormView view;

    private final KsqlConfig ksqlConfig;

    private final String queryType;

    private final boolean useUnion;

    private final boolean withPermission;

    public KsqlListDataProvider(IFormView view, KsqlConfig ksqlConfig, String queryType, boolean useUnion,
            boolean withPermission) {
        this.view = view;
        this.ksqlConfig = ksqlConfig;
        this.queryType = queryType;
        this.useUnion = useUnion;
        this.withPermission = withPermission;
    }
}
