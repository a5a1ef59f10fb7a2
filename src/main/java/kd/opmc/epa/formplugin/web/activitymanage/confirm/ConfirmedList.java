/*
 * Lists the evaluation objects of one activity that have reached the confirmed result step.
 * setFilter narrows the list in one of two ways. If the process reports its later nodes as ended,
 * it shows the activity's completed objects. Otherwise it shows the ids recorded at the confirmed
 * node. For each page, beforePackageData loads the activity records of the visible objects into
 * activityRecordMap, and packageData then reads that map to fill the start and end time columns
 * cell by cell. Operations are gated by a permission check, and a refresh also updates the
 * confirmation count.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.utils.DateUtils;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;

/**
 * @Description 结果确认-已确认-列表
 */
public class ConfirmedList extends EvalObjBaseList {
    private static final String OPERATION = "operation";
    /**
     * 活动-人员记录 map
     */
    private Map<Long,List<DynamicObject>> activityRecordMap = new HashMap<>(16);


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListUtils.filterContainerInit(this.getView(), args);
    }

    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        // The special filter handling runs before the activity filters are added, using the CFLOP
        // code.
        ListUtils.specialFilterHandle(this.getView(), filterEvent.getQFilters(), AssessScoreAbbrEnum.CFLOP.getCode());

        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");

        // 查询考核结果确认,之后的节点是否结束
        ProcessExecuteApplicationService PROCESS_EXECUTE_APPLICATION_SERVICE = new ProcessExecuteApplicationService();
        Tuple<Boolean, Boolean> lastNodeEndTuple = PROCESS_EXECUTE_APPLICATION_SERVICE.queryIsLastNodeNActEnd(activityId, AssessNodeStatusEnum.CONFIRMED);
        // When item1 is true, the list is filtered by completed status within the activity instead
        // of by node records, and the method returns early.
        if(lastNodeEndTuple.item1){
            List<QFilter> qFilters = filterEvent.getQFilters();
            QFilter qFilter = new QFilter("assessstaus", "=",AssessStausEnum.COMPLETED.getStatus());
            qFilter.and(new QFilter("activity", "=",activityId));
            qFilters.add(qFilter);
            // Both branches sort by last modified time, newest first, then by document number.
            filterEvent.setOrderBy("modifytime desc,perffile.billno  asc");

            return;
        }

        // 根据节点状态查询活动评估对象Id
        ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = new ActivityObjRecordEntityService();
        // Otherwise only objects with a record at the CONFIRMED node are listed, matched by id.
        List<Long> objIds = ACTIVITY_RECORD_ENTITY.queryEvalObjIdByActivityIdAndNode(activityId, AssessNodeStatusEnum.CONFIRMED);

        // 设置过滤值
        QFilter filter = new QFilter("id", "in", objIds);
        filterEvent.getQFilters().add(filter);
        filterEvent.setOrderBy("modifytime desc,perffile.billno  asc");
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {

        DynamicObjectCollection pageData = dataEvent.getPageData();
        // Collects the ids of the rows on this page so the records are fetched in one query rather
        // than once per cell.
        List<Long> actObjIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
        ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE = new ActivityEvaluationObjectApplicationService();
        activityRecordMap = EVALUATION_OBJECT_APPLICATION_SERVICE.queryActRecordByActObjIds(actObjIds);
    }

    @Override
    public void packageData(PackageDataEvent evt) {

        Object source = evt.getSource();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) source;
        // Each cell is dispatched by column key: the end and start time columns map to the
        // record's "endtime" and "createtime" fields, and the operation column gets fixed link
        // text.
        switch (columnDesc.getKey()) {
            case "assessendtime":
                this.setActRecordFormatValue("endtime", evt);
                break;
            case "assessstarttime":
                this.setActRecordFormatValue("createtime", evt);
                break;
            case OPERATION:
                setOperationFormatValue(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        ListUtils.listGradeFormatHandle(args,this.getView(), AssessScoreAbbrEnum.CFLOP.getCode(), "cfloplevel.id",
                AssessScoreAbbrEnum.CFSOP.getCode(), "cfsopisnull");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        ListUtils.cycleTypeHandle(args,this.getView());
    }

    /**
     * 设置记录列的转换值
     */
    private void setActRecordFormatValue(String key,PackageDataEvent dataEvent){

        DynamicObject actEvalObj = (DynamicObject) dataEvent.getRowData();
        // Rows with no loaded records keep their unformatted value.
        List<DynamicObject> actRecords = activityRecordMap.get(actEvalObj.getLong("id"));

        if (CollectionUtils.isEmpty(actRecords)) {
            return;
        }

        // Only records at the confirmed node whose status is CONFIRMED or END_CONFIRM count, and
        // the first match supplies the time. With no match, the cell is left unchanged.
        actRecords
                .stream().filter(actRecord -> actRecord.getLong("assessnode") == AssessNodeStatusEnum.CONFIRMED.getNodeId().longValue())
                .filter(actRecord -> HRStringUtils.equals(actRecord.getString("nodestatus"), AssessNodeStatusEnum.CONFIRMED.getStatus())
                        || HRStringUtils.equals(actRecord.getString("nodestatus"), AssessNodeStatusEnum.END_CONFIRM.getStatus()))
                .findFirst().ifPresent(actRecord -> dataEvent.setFormatValue(DateUtils.formatTimeUser(actRecord.getDate(key))));
    }

    private void setOperationFormatValue(PackageDataEvent dataEvent){
        dataEvent.setFormatValue(ResManager.loadKDString("查看确认记录",
                "ConfirmedList_0", "opmc-epa-formplugin",new Object[0]));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListUtils.billListHyperLinkClick(args,this.getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // A non-empty message from the permission check cancels any operation and is shown as an
        // error.
        String resultMsg = ListUtils.permCheck();
        if (!HRStringUtils.isEmpty(resultMsg)) {
            this.getView().showErrorNotification(resultMsg);
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        switch (operateKey) {
            // Only "refresh" has extra handling here: it updates the confirmation count on the
            // view.
            case "refresh":
                ActManageUtils.refreshConfirmCount(this.getView());
                break;
            default:
                break;
        }
    }

}
