/*
 * Lets the user pick assessment flows for an activity in a dialog. When new data is created, it
 * loads the activity named by the activityId parameter and resolves its performance workflow. It
 * then fills flowentry with that workflow's flows, one row per flowid. On confirm,
 * beforeDoOperation cancels when no row is selected, and afterDoOperation returns a map from each
 * selected flowid to its flow version id to the parent.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;

/**
 * 新增或修改考核活动（管理分组）
 */

public class AddActivityGroupFlowPlugin extends HRDynamicFormBasePlugin {

    protected static final String FLOW_ENTRY = "flowentry";
    private static final String STR_CONFIRM = "confirm";

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        queryRuleFlow();
    }

    /**
     * 回显考核流程规则
     */
    private void queryRuleFlow() {
        Map<Long, Tuple<Long, Boolean>> flowIdMap = this.getFlowIdMap();
        // Rows are created in bulk between beginInit and endInit, and the view is refreshed only
        // after endInit so the grid shows them.
        AbstractFormDataModel model = ((AbstractFormDataModel) this.getModel());
        TableValueSetter setter = new TableValueSetter();
        model.beginInit();
        setter.addField("flowid");
        setter.addField("flowvid");
        setter.addField("isdefault");
        for (Map.Entry<Long, Tuple<Long, Boolean>> entry : flowIdMap.entrySet()) {
            // Values must follow the addField order: flowid, then the version id, then the default
            // flag. Because rows come from a HashMap, they appear in key-hash order, not query
            // order.
            setter.addRow(entry.getKey(), entry.getValue().item1, entry.getValue().item2);
        }
        model.batchCreateNewEntryRow(FLOW_ENTRY,setter);
        model.endInit();
        this.getView().updateView(FLOW_ENTRY);
    }


    /**
     * 获取考核流程id,以及是否默认流程
     */
    private Map<Long, Tuple<Long, Boolean>> getFlowIdMap() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The caller must pass activityId as a Long; a missing value or a wrong type fails here or
        // in the query.
        Long activityId = (Long) customParams.get("activityId");
        AssessActivityApplicationService ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
        DynamicObject activityDy = ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);

        long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
        // A zero id means the activity has no workflow of its own, so the one on its execute
        // scheme is used.
        if (perfWorkFlowId == 0){
            perfWorkFlowId = activityDy.getLong("executescheme.perfworkflow.id");
        }
        PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = new PerfWorkFlowDomainService();
        DynamicObjectCollection flowEntry = PERF_WORK_FLOW_DOMAIN_SERVICE.queryAssFlowById(perfWorkFlowId, "2");

        if (CollectionUtils.isEmpty(flowEntry)) {
            // With no flows, the entry grid is left with no rows.
            return new HashMap<>(16);
        }
        // Keyed by flowid; each flowid must appear only once, since toMap without a merge function
        // throws on a repeated key.
        return flowEntry.stream().collect(Collectors.toMap(item1 -> item1.getLong("flowid"), item2 -> new Tuple<>(item2.getLong("flowvid"), item2.getBoolean("isdefaultflow"))));
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        if (STR_CONFIRM.equals(source.getOperateKey())) {
            EntryGrid flowEntry=this.getView().getControl("flowentry");
            int[] selectRows = flowEntry.getSelectRows();
            // Cancelling here means afterDoOperation never handles a confirm with an empty
            // selection.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AddActivityGroupFlowPlugin_0", "opmc-epa-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        if (STR_CONFIRM.equals(source.getOperateKey())) {
            EntryGrid flowEntry=this.getView().getControl("flowentry");
            int[] selectRows = flowEntry.getSelectRows();
            Map<Long, Long> returnData = new HashMap<>(16);

            for (int selectRow : selectRows) {
                // Selected row indexes point into the flowentry collection, and each adds flowid
                // mapped to the id of its flowvid reference.
                DynamicObject entry = (DynamicObject) this.getModel().getEntryEntity(FLOW_ENTRY).get(selectRow);
                // flowid , flowvid_id
                returnData.put(entry.getLong("flowid"), entry.getLong("flowvid.id"));
            }
            this.getView().returnDataToParent(returnData);
        }
    }
}
