/*
 * The query of the formulator roll-back report (epa_rollbackhandler): the main run tasks of the
 * flow instance that IndicatorRollBackHandlePlugin passes as PROC_RU_ID, each with its run node and
 * role, ordered by node index. The node's name and the role's definition name come as nodename and
 * roletype; the form plug-in's processRowData fills the rest of the columns.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 退回制定人报表取数
 */
public class IndicatorRollBackHandleQueryPlugin extends AbstractReportListDataPlugin {

    private static final String SELECT_FIELDS = "id as rutaskbasedata,flowrunode as runodebasedata,flowrurole as rurolebasedata,"
            + "flowrunode.name as nodename,flowrurole.flowdefrole.rolename as roletype";

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        Object procRuId = queryParam.getCustomParam().get("PROC_RU_ID");
        QFilter[] filters = new QFilter[]{new QFilter("flowruproc", "=", procRuId), new QFilter("iscotask", "=", Boolean.FALSE)};
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "pbs_flowrutask", SELECT_FIELDS, filters, "flowrunode.index");
    }
}
