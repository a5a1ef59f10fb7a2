/*
 * Shows the run nodes, roles and tasks of one flow instance as a report, so the user can pick the
 * formulator task to send the flow back to. beforeQuery forwards the instance id from the opener
 * into the report query. processRowData flattens the node, role and task base data into display
 * columns and sorts the rows by node index, and setMergeColums merges the node name cells. When
 * the user runs "confirm", afterDoOperation checks the selection, the reason and the permission in
 * that order. It then rolls back to the first selected task and splits the opener's evaluation
 * objects into successes and failures. Finally it runs the follow-up handling for the successes,
 * returns a title and detail summary to the parent, and closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.alibaba.fastjson.JSONArray;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

/**
 * 指标考核退回处理形态
 */
public class IndicatorRollBackHandlePlugin extends AbstractReportFormPlugin {

    /**
     * Logger used by the sort comparator and by the rollback result trace.
     */
    private static final Log LOG = LogFactory.getLog(IndicatorRollBackHandlePlugin.class);


    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // The value is copied into the query's custom parameters so the report data query can
        // restrict itself to this flow instance. If the opener did not pass PROC_RU_ID, null is
        // copied.
        Long procRuId = (Long)this.getView().getFormShowParameter().getCustomParams().get("PROC_RU_ID");
        Map<String, Object> customParam = queryParam.getCustomParam();
        customParam.put("PROC_RU_ID", procRuId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // reportlistap is the same control that afterDoOperation reads the selected rows from.
        ReportList reportList = (ReportList) this.getView().getControl("reportlistap");
        // 不显示总行数
        reportList.setShowCount(false);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // A null or empty result skips both the flattening and the sort.
        if (CollectionUtils.isNotEmpty(rowData)) {
            for (DynamicObject row : rowData) {
                // Every row is expected to carry runodebasedata. Its flownodedef is copied into a
                // flat column so the grid can show it.
                DynamicObject nodeRu = row.getDynamicObject("runodebasedata");
                row.set("flownodedef", nodeRu.get("flownodedef"));
                DynamicObject roleRu = row.getDynamicObject("rurolebasedata");
                // roletype is overwritten only when the row has a role and that role's type name
                // is non-empty; otherwise it keeps its queried value.
                if (!HRObjectUtils.isEmpty(roleRu)) {
                    String roleName = roleRu.getString("roletype.name");
                    if (!HRStringUtils.isEmpty(roleName)) {
                        row.set("roletype", roleName);
                    }
                }
                DynamicObject task = row.getDynamicObject("rutaskbasedata");
                if (!HRObjectUtils.isEmpty(task)) {
                    DynamicObject handler = task.getDynamicObject("handler");
                    if (null != handler) {
                        String number = handler.getString("number");
                        // The handler name gets its number appended in full-width parentheses. For
                        // example, name "H" and number "E01" give "H（E01）", and an empty number
                        // gives just "H".
                        row.set("taskhandler", handler.get("name") + (HRStringUtils.isEmpty(number) ? "" : "（" + number + "）"));
                    }
                }
            }
            // Sorting after flattening orders rows by ascending node index. This keeps rows of the
            // same node next to each other, so the merged nodename cells cover whole groups.
            rowData.sort(new SortByIndex());
        }
    }

    @Override
    public void setMergeColums(List<String> columns) {
        super.setMergeColums(columns);
        // Equal adjacent nodename values are merged into one cell, which relies on the sort above.
        columns.add("nodename");
    }

    private static class SortByIndex implements Comparator<DynamicObject> {
        @Override
        public int compare(DynamicObject o1, DynamicObject o2) {
            // A row without runodebasedata or index throws here. The error is logged and the pair
            // is treated as equal, so the sort still completes.
            try {
                Integer index1 = o1.getDynamicObject("runodebasedata").getInt("index");
                Integer index2 = o2.getDynamicObject("runodebasedata").getInt("index");
                return index1.compareTo(index2);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
            return 0;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // Only the "confirm" operation is handled. Each check below shows one notification and
        // stops, and the view stays open so the user can correct the input.
        if (HRStringUtils.equals("confirm", key)) {
            ReportList reportList = (ReportList)this.getView().getControl("reportlistap");
            int[] rows = reportList.getEntryState().getSelectedRows();
            if (rows.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择退回的制定人。", "IndicatorRollBackHandlePlugin_0", "opmc-epa-formplugin", new Object[0]));
            } else {
                String backReason = this.getModel().getDataEntity().getString("backreason");
                if (HRStringUtils.isEmpty(backReason)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写“退回原因”。", "IndicatorRollBackHandlePlugin_1", "opmc-epa-formplugin", new Object[0]));
                } else if (backReason.length() > 255) {
                    this.getView().showErrorNotification(ResManager.loadKDString("“退回原因”的输入长度已超出限定范围：0~255。", "IndicatorRollBackHandlePlugin_2", "opmc-epa-formplugin", new Object[0]));
                } else {
                    long currUserId = RequestContext.get().getCurrUserId();
                    // The user may proceed if either the show parameter grants the right or this
                    // permission check on epa_activity passes. Only when both fail is the error
                    // shown.
                    boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "37LTQSOQE94P");
                    if (!this.getView().getFormShowParameter().isHasRight() && !hasPermission) {
                        this.getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。", "IndicatorRollBackHandlePlugin_3", "opmc-epa-formplugin", new Object[0]));
                    } else {
                        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                        // Only the first selected row is used, so a multi-selection still produces
                        // a single RollbackParamBo.
                        DynamicObject rowData = reportList.getReportModel().getRowData(rows[0]);
                        // actevalobj must be a JSONArray of evaluation object ids supplied by the
                        // opener. These ids are what the success and failure counts are measured
                        // against.
                        JSONArray evalObjs = (JSONArray)formShowParameter.getCustomParam("actevalobj");
                        List<Long> objIds = evalObjs.toJavaList(Long.class);
                        List<RollbackParamBo> rollbackParamBos = new ArrayList<>(10);
                        RollbackParamBo bo = new RollbackParamBo();
                        bo.setReason(backReason);
                        bo.setRuTaskId(rowData.getLong("rutaskbasedata.id"));
                        bo.setRollbackType("1");
                        rollbackParamBos.add(bo);
                        FlowRuSecondDomainService flowRuSecondDomainService = new FlowRuSecondDomainService();
                        FlowValidateResultBo flowValidateResultBo = flowRuSecondDomainService.rollbackToSpecifiedTask(rollbackParamBos);
                        LOG.warn("=======flowValidateResultBo:{0}======", flowValidateResultBo);
                        Map<Long, String> validateMap = flowValidateResultBo.getValidateMap();
                        // The keys of validateMap are the ids that failed, each mapped to its
                        // message, and every other opener id counts as a success. For example,
                        // with ids [1,2,3] and validateMap {2: m}, successIds is [1,3] and the
                        // title reads 3 total, 2 succeeded, 1 failed.
                        Set<Long> failObjs = validateMap.keySet();
                        List<Long> successIds = objIds.stream().filter(id -> !failObjs.contains(id)).collect(Collectors.toList());
                        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                        // Follow-up processing runs only for the ids that succeeded. If every
                        // object failed, the list is empty.
                        actEvalObjManageApplicationService.dealWithAfterBaskFormulate(successIds);
                        String titleStr = ResManager.loadKDString("共{0}条数据，退回成功{1}条，失败{2}条", "IndicatorRollBackHandlePlugin_4", "opmc-epa-business", new Object[]{objIds.size(), successIds.size(), failObjs.size()});
                        Map<String, String> resultMap = new HashMap<>(16);
                        resultMap.put("title", titleStr);
                        resultMap.put("detail", "");
                        // Detail text is built only when there are failures. It has one line per
                        // queried object, formatted as "name（billno）：message。", with lines joined
                        // by newlines.
                        if (!failObjs.isEmpty()) {
                            List<String> errorMsg = new ArrayList<>(16);
                            ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
                            DynamicObject[] dynamicObjects = activityEvaluationObjectDomainService.queryActevalObjs(failObjs.toArray());
                            for (DynamicObject dynamicObject : dynamicObjects) {
                                errorMsg.add(MessageFormat.format("{0}（{1}）：{2}。", dynamicObject.getString("perffile.name"), dynamicObject.getString("perffile.billno"), validateMap.get(dynamicObject.getLong("id"))));
                            }
                            String detailStr = String.join("\n", errorMsg);
                            resultMap.put("detail", detailStr);
                        }

                        // The parent receives a map that always holds title and detail, with
                        // detail empty when nothing failed, and then this view closes.
                        this.getView().returnDataToParent(resultMap);
                        this.getView().close();
                    }
                }
            }
        }
    }
}
