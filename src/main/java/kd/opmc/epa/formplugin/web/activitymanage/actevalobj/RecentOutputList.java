/*
 * Lists the performance files behind the activity's non-exited evaluation objects, keeping only
 * those with a matching change record created since the evaluation object was, and runs "exitact"
 * on them. setFilter maps each file to its evaluation object and checks its depemp in the
 * pmd_perffilechange entity. It then checks the change-record entry table with a raw query, and
 * listed files must pass both checks. beforeDoOperation allows exitact only for an executing
 * activity and passes the activity id as an operation option. afterDoOperation refreshes this list
 * and the parent.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

/**
 *
 * <h3> 考核活动评估对象变化 Form Plugin</h3>
 */
public class RecentOutputList extends HRDataBaseList {

    private static final String FLOWTYPE = "2";
    /**
     * Parameters in order are change record id, depemp id, flow type and change entity. Only
     * whether a row comes back is used.
     */
    private static final String SQL = "select fbid,faid,fvidbefore,fvidafter from t_hpfs_chgrecordentry where fid=? and fbid=? and fflowtype=? and fchgentity=?";
    /**
     * Per-instance helper for the epa_actevalobj entity, used only to query evaluation objects.
     */
    HRBaseServiceHelper ACTEVALOBJHELPER = new HRBaseServiceHelper("epa_actevalobj");
    private static final HRBaseServiceHelper PERFFILECHANGEHELPER = new HRBaseServiceHelper("pmd_perffilechange");

    @Override
    public void setFilter(SetFilterEvent evt) {

        super.setFilter(evt);
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        QFilter filter = new QFilter("activity", "=", activityId).
                and(new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus()));

        DynamicObject[] evalobjs = ACTEVALOBJHELPER.query("id,perffile.id,createtime", new QFilter[]{filter});
        // With no evaluation objects, an id = null filter is added and all per-file lookups are
        // skipped.
        if (evalobjs.length == 0) {
            List<QFilter> qFilters = evt.getQFilters();
            qFilters.add(new QFilter("id", "=", null));
            return;
        }
        // Keyed by perffile id. If two evaluation objects share a file, the later one's createtime
        // is used.
        Map<Long, DynamicObject> evalmap = new HashMap<>(16);
        List<Long> perffiles = new ArrayList<>(10);
        for (DynamicObject evalobj : evalobjs) {
            perffiles.add(evalobj.getLong("perffile.id"));
            evalmap.put(evalobj.getLong("perffile.id"), evalobj);
        }
        PerffileApplicationService PERF_FILE_APPLICATION_SERVICE = new PerffileApplicationService();
        DynamicObject[] perffileListByIds = PERF_FILE_APPLICATION_SERVICE.getPerffileListByIds("id,depemp",perffiles);
        List<Long> ids = new ArrayList<>(10);

        for (DynamicObject perffile : perffileListByIds) {

            // Looks up one change record whose depempb is the file's depemp and whose createtime
            // is on or after the evaluation object's createtime.
            DynamicObject record = PERFFILECHANGEHELPER.loadDynamicObject(new QFilter[]{
                    new QFilter("depempb.id", "=", perffile.getLong("depemp.id")), new QFilter("createtime",">=",evalmap.get(perffile.getLong("id")).getDate("createtime"))
            });
            if (record != null) {
                // The file is kept only if that change record has an entry for this depemp with
                // FLOWTYPE and entity hrpi_depemp.
                DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("hr"), SQL, new Object[]{record.getLong("chgrecord"), perffile.getLong("depemp.id"), FLOWTYPE, "hrpi_depemp"});
                try {
                    if (dataSet != null && dataSet.hasNext()) {
                        ids.add(perffile.getLong("id"));
                    }
                } finally {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }
            }

        }

        QFilter qFilter = new QFilter("id", "in", ids);
        // When no file qualifies, the "in" filter is replaced by the same id = null filter used
        // above.
        if (ids.size() == 0) {
            qFilter = new QFilter("id", "=", null);
        }
        List<QFilter> qFilters = evt.getQFilters();
        qFilters.add(qFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();

        // The activity is loaded for every operation, not only exitact, so the parent view must
        // always carry a pkId.
        BaseShowParameter showParameter = (BaseShowParameter) this.getView().getParentView().getFormShowParameter();
        Object pkId = showParameter.getPkId();
        AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATIONSERVICE = new AssessActivityApplicationService();
        DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATIONSERVICE.queryOne(pkId);
        String activityStatus = activityDynObj.getString("activitystatus");

        if (HRStringUtils.equals(operateKey, "exitact")) {
            // exitact is cancelled with an error unless the activity is EXECUTING.
            if (!ActivityStatusEnum.EXECUTING.getValue().equals(activityStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("状态为“执行中”的考核活动才能使用此功能。", "RecentInputObjList_2", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            if (ActivityStatusEnum.COMPLETED.getValue().equals(activityStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("考核活动“已结束”，不支持此操作。", "EvalObjectJoinedList_0", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            // The activity id from the "activity" custom param is passed to the operation as the
            // string option variable "activity".
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("activity", Long.toString(activityId));
            op.setOption(operateOption);

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After any operation, this list and the parent are refreshed, and the action is sent to
        // the parent view.
        this.getView().invokeOperation("refresh");
        this.getView().getParentView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView().getParentView());
    }

}
