/*
 * Shows the calibrated evaluation objects of the activity passed in the custom parameter
 * "activity", and supports resetting and viewing their calibration. setFilter limits the rows to
 * those objects. The F7 filter and the combo filter for the calibration activity offer only that
 * activity's calibration activities. Operations are gated by a permission check, then routed by
 * key, and both refresh keys update the parent view's count. beforePackageData loads each page's
 * activity records into ACT_RECORD_MAP, and packageData reads that map for the completion time, so
 * it must run first; the data provider rewrites score and level fields per row.
 */
package kd.opmc.epa.formplugin.web.activitymanage.perfcalibration;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.epa.formplugin.web.utils.permission.ProcessExecutePermissionUtils;

/**
 * @description 绩效校准列表界面插件
 */
public class PerfCalibratedList extends EvalObjBaseList {

    /**
     * Maps evaluation object id to its activity records. beforePackageData replaces it for each
     * packaged page and setActRecordFormatValue reads it. It starts empty, and an empty page or a
     * select-all keeps whatever it held before.
     */
    private Map<Long, List<DynamicObject>> ACT_RECORD_MAP = new HashMap<>(16);

    /**
     * 获取所有选择的记录
     */
    private DynamicObject[] getEvaluationObjects() {
        // Primary keys go through toString and Long.parseLong, so a key whose text is not numeric
        // throws NumberFormatException. The service then reloads these ids together with their
        // calibration data.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Long[] evalObjectIdList =
                Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString()))
                        .toArray(Long[]::new);
        DynamicObject[] evalObjDyArr = new ActivityEvaluationObjectDomainService().queryEvalObjWithCalibratById(Arrays.asList(evalObjectIdList));
        return evalObjDyArr;
    }


    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Both the id and the name filter fields of the calibration activity get the same
        // restriction.
        if ("calibactivity.id".equals(fieldName) || "calibactivity.name".equals(fieldName)){
            List<QFilter> qFilters = args.getQfilters();
            // The "activity" custom parameter must hold a Long, or this cast fails.
            Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
            DynamicObject[] calibActivityObjArr = new PerfCalibrationDomainService().queryCalibActivityObjByActId(activityId);
            if (null == calibActivityObjArr || calibActivityObjArr.length <= 0){
                // An empty "in" list means no calibration activity can be picked when the activity
                // has none.
                qFilters.add(new QFilter("id", "in", Lists.newArrayListWithExpectedSize(10)));
                return;
            }
            List<Long> calibActivityObjIdList = Arrays.stream(calibActivityObjArr).map(calibActivityObj -> calibActivityObj.getLong("calibactivity.id")).collect(Collectors.toList());
            qFilters.add(new QFilter("id", "in", calibActivityObjIdList));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The item list is built once and shared by every matching filter column.
        List<ComboItem> combos = buildComboItems();
        List<SchemeFilterColumn> schemeFilterCols = args.getSchemeFilterColumns().stream().map(filterFilterCol -> (SchemeFilterColumn)filterFilterCol).collect(Collectors.toList());
        for(SchemeFilterColumn schemeFilterColumn : schemeFilterCols){
            String fieldName = schemeFilterColumn.getFieldName();
            // Only the calibration activity name column gets fixed combo items; its other filter
            // columns keep their defaults.
            if(HRStringUtils.equals(fieldName, "calibactivity.name")){
                schemeFilterColumn.setComboItems(combos);
            }
        }
    }

    /**
     * Builds one combo item per non-null calibration activity object of the activity, using the
     * calibration activity id as both the item id and the value and its name as the caption. For
     * example, id 1001 with name "Q1" gives id "1001", value "1001", caption "Q1". If nothing is
     * found, the list stays empty.
     */
    private List<ComboItem> buildComboItems() {
        List<ComboItem> combos = new ArrayList<>(10);
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
        DynamicObject[] calibActivityObjArr = new PerfCalibrationDomainService().queryCalibActivityObjByActId(activityId);
        if (null != calibActivityObjArr && calibActivityObjArr.length > 0){
            for (DynamicObject calibActivityObj : calibActivityObjArr) {
                if (calibActivityObj != null) {
                    ComboItem item = new ComboItem();
                    item.setId(String.valueOf(calibActivityObj.getLong("calibactivity.id")));
                    item.setCaption(new LocaleString(calibActivityObj.getString("calibactivity.name")));
                    item.setValue(String.valueOf(calibActivityObj.getLong("calibactivity.id")));
                    combos.add(item);
                }
            }
            return combos;
        }
        return combos;
    }

    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
        List<Long> objIds = new ActEvalObjAdjApplicationService().queryPerfCalibratedObjIdByActivityId(activityId);
        // Only evaluation objects the service reports as calibrated for this activity are listed;
        // an empty id list yields an "in" filter with no values.
        QFilter filter = new QFilter("id", "in", objIds);
        filterEvent.getQFilters().add(filter);
        // Most recently modified rows come first.
        filterEvent.setOrderBy("modifytime desc");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The permission check runs before the key switch, so a denied user is cancelled for every
        // operation, not only reset and record.
        boolean permission = ProcessExecutePermissionUtils.checkPermission(getView());
        if (!permission) {
            // 　没有权限执行，阻止操作
            args.setCancel(true);
            return;
        }
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            // Reset and record do their work here, before the operation runs, and they do not
            // cancel it.
            case "calibration_reset":
                // 校准重置
                calibrationReset(args);
                break;
            case "calibration_record":
                // 校准记录
                calibrationRecord(args);
                break;
            default:
                break;
        }
    }

    /**
     * 校准记录
     */
    private void calibrationRecord(BeforeDoOperationEventArgs args) {
        // Uses the current row, not the multi-selection; without one nothing opens. Its primary
        // key must be a Long.
        ListSelectedRow selRow = ((IListView)this.getView()).getCurrentSelectedRowInfo();
        if (selRow == null) {
            return;
        }
        ListShowParameter fileParameter = new PerfCalibrationDomainService().requireCaliRecordParameter((Long)selRow.getPrimaryKeyValue());
        this.getView().showForm(fileParameter);
    }

    /**
     * 校准重置
     */
    private void calibrationReset(BeforeDoOperationEventArgs args) {
        DynamicObject[] evalDyArr = this.getEvaluationObjects();
        // The total is the number of selected objects sent to the reset, used with the failure
        // count to compute the success count.
        int totalCount = evalDyArr.length;
        StringBuilder message = new StringBuilder();
        // "nodeindex" must hold an Integer; it is unboxed to int.
        int nodeIndex = (int)this.getView().getFormShowParameter().getCustomParam("nodeindex");
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
        // The service returns the failure count and appends failure details to message.
        int failureCount = new PerfCalibrationDomainService().calibrationReset(message, evalDyArr, nodeIndex, activityId);
        if (failureCount > 0) {
            // For example, 5 selected with 2 failures gives total 5, success 3, failure 2, and the
            // collected details are shown with it.
            String title = ResManager.loadKDString("数据总条数：{0}，成功：{1}，失败：{2}。",
                    "PerfCalibratedList_1", "opmc-epa-formplugin",
                    new Object[] {totalCount, totalCount - failureCount, failureCount});
            this.getView().showMessage(title, message.toString(), MessageTypes.Default);
            // Both outcomes trigger a refresh operation, and afterDoOperation handles either key
            // with refreshPage.
            this.getView().invokeOperation("calibration_refresh");
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("重置成功", "PerfCalibratedList_2", "opmc-epa-formplugin"));
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "refresh":
                refreshPage();
                break;
            case "calibration_refresh":
                refreshPage();
                break;
            default:
                break;
        }
    }

    /**
     * 刷新父界面已完成的人数
     */
    private void refreshPage() {
        // "prenode" is stored as an Integer and widened to Long for the count refresh.
        Long prenode = ((Integer)this.getView().getFormShowParameter().getCustomParam("prenode")).longValue();
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
        // Passes both this list and its parent view, so the parent's completed count can be
        // updated from this list's state.
        ActManageUtils.refreshPerfCalibrationCount(this.getView(), this.getView().getParentView(), prenode, activityId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        closedCallBackEvent.getActionId();
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        super.beforePackageData(dataEvent);

        // 当前页数据
        DynamicObjectCollection pageData = dataEvent.getPageData();

        // 判断是否全选
        boolean selectedAllRows = ((ListModel)dataEvent.getSource()).isSelectedAllRows();
        // An empty page needs no records, and a select-all pass skips the query.
        if (pageData.isEmpty() || selectedAllRows){
            return;
        }
        // Only the ids of the rows on this page are queried, so the map covers just the current
        // page.
        List<Long> actObjIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
        ACT_RECORD_MAP = new ActivityEvaluationObjectApplicationService().queryActRecordByActObjIds(actObjIds);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        Object source = evt.getSource();
        // Only dynamic text columns are handled; "completetime" is filled from the record field
        // "endtime".
        if(source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc)source;
            String key = columnDesc.getKey();
            switch (key) {
                // 设置评估完成时间
                case "completetime":
                    setActRecordFormatValue("endtime", evt);
                    break;
                default:break;
            }
        }
    }

    /**
     * Looks up the row's activity records by the row id and takes the first one whose assess node
     * and node status both match CALIBRATED. Its value under key becomes the cell's display text.
     * With no records or no match, the cell keeps its default.
     */
    private void setActRecordFormatValue(String key, PackageDataEvent dataEvent) {

        DynamicObject actEvalObj = (DynamicObject)dataEvent.getRowData();
        List<DynamicObject> actRecords = ACT_RECORD_MAP.get(actEvalObj.getLong("id"));
        if (CollectionUtils.isEmpty(actRecords)){
            return;
        }
        actRecords.stream()
                .filter(actRecord -> actRecord.getLong("assessnode") == AssessNodeStatusEnum.CALIBRATED.getNodeId().longValue())
                .filter(actRecord -> HRStringUtils.equals(actRecord.getString("nodestatus"), AssessNodeStatusEnum.CALIBRATED.getStatus()))
                .findFirst()
                .ifPresent( record -> dataEvent.setFormatValue(record.get(key)));
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
        // Loaded once when the provider is created and reused for every page it fetches.
        Map<Long, DynamicObject> perfLevelMap = new PerfCalibrationDomainService().requirePerfLevel();
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()){
                    return rows;
                }
                for (DynamicObject row : rows){
                    // Each "…isnull" flag clears its matching score, so the stored value is not
                    // shown; getBoolean's result is unboxed here.
                    Boolean ocsopisnull = row.getBoolean("ocsopisnull");
                    if (ocsopisnull){
                        row.set("ocsop", null);
                    }
                    Boolean csopisnull = row.getBoolean("csopisnull");
                    if (csopisnull){
                        row.set("csop", null);
                    }
                    // A null or 0 level id means no level scheme, so oclop keeps its raw value.
                    // Otherwise oclop is replaced by the name the service derives from the level
                    // object and that value.
                    Long ocsoplevel = row.getLong("ocsoplevel.id");
                    if (null != ocsoplevel && 0 != ocsoplevel.longValue()){
                        String oclop = row.getString("oclop");
                        DynamicObject ocsoplevelDy = perfLevelMap.get(ocsoplevel);
                        String levelName = new PerfCalibrationDomainService().requireLevelNameBySeq(ocsoplevelDy, oclop);
                        row.set("oclop", levelName);
                    }
                    // Same conversion as above, for csoplevel and clop.
                    Long csoplevel = row.getLong("csoplevel.id");
                    if (null != csoplevel && 0 != csoplevel.longValue()){
                        String clop = row.getString("clop");
                        DynamicObject csopLevelDy = perfLevelMap.get(csoplevel);
                        String levelName = new PerfCalibrationDomainService().requireLevelNameBySeq(csopLevelDy, clop);
                        row.set("clop", levelName);
                    }
                }
                return rows;
            }
        });
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }

    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        // Custom summing is switched off before the base class handles the event.
        args.setEnableCustomSum(Boolean.FALSE);
        super.setEnableCustomSum(args);
    }

}
