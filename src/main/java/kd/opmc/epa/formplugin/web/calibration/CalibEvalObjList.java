/*
 * Lists the evaluation objects that are currently in calibration, limited to the organisations the
 * user may see and ordered by latest change. beforePackageData loads the calibration activity and
 * group names for the whole page into two maps, and packageData reads them row by row to fill the
 * matching text columns. A custom data provider overwrites the calibration result columns from
 * calibration records for rows that are not yet calibrated, then turns stored level sequences into
 * level names. After an operation runs, it either opens a modal list of the focused object's
 * calibration records or ends calibration for the selected rows and reports the success and
 * failure counts.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.calibration.CalibEvalObjApplicationService;
import kd.opmc.epa.business.application.service.calibration.CalibGroupObjApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.calibration.entity.EvalObjCalibrateDataBO;
import kd.opmc.epa.business.domain.calibration.enums.CalibActObjStatusEnum;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.common.enums.activitymanage.EvaluatingProcessTaskEnum;
import kd.opmc.epa.common.enums.perfcalibration.CalibStatusEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

/**
 * 校准管理-评估对象列表插件
 */
public class CalibEvalObjList extends HRDataBaseList {
    private final static Log LOG = LogFactory.getLog(CalibEvalObjList.class);
    /**
     * Evaluation object id mapped to the names of its calibration activities (and, in the next
     * map, its calibration groups). Both maps are replaced in beforePackageData, so they only hold
     * entries for the page being packaged.
     */
    private Map<Long, List<String>> calibEvaObjActivityMap = new HashMap<>(16);
    private Map<Long, List<String>> calibEvaObjGroupMap = new HashMap<>(16);

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        List<QFilter> qFilters = event.getQFilters();
        // If the user has permission on every organisation, no organisation filter is added.
        // Otherwise rows are limited to performance files whose pmdorg is in the permitted set.
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), false);
            if (!result.hasAllOrgPerm()) {
                QFilter qFilter = new QFilter("perffile.pmdorg", "in", result.getHasPermOrgs());
                qFilters.add(qFilter);
            }

            // Only rows flagged incalib are listed, whatever the user's permissions.
            qFilters.add(new QFilter("incalib","=",true));
            //按修改时间倒序排序
            event.setOrderBy("modifytime desc");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<String> fixedColumnList = Arrays.asList(
                "fseq","person.headsculpture","perffile.name","perffile.billno","operatebtn");
        // Pins the identifying columns and the operation column. Keys missing from the current
        // layout are skipped by the null check.
        fixedColumnList.forEach(column -> {
            if(args.getListColumn(column) != null){
                args.getListColumn(column).setFixed(true);
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        DynamicObjectCollection datas = evt.getPageData();
        if(!HRObjectUtils.isEmpty(datas)){
            // Collects the ids of the page rows so that both name maps are loaded in two batched
            // calls, not one call per row. On an empty page the maps keep their previous content.
            List<Long> evaObjList = datas.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            CalibEvalObjApplicationService calibEvalObjApplicationService = new CalibEvalObjApplicationService();
            calibEvaObjActivityMap = calibEvalObjApplicationService.getEvaObjCalibActivityInfo(evaObjList);
            calibEvaObjGroupMap = calibEvalObjApplicationService.getEvaObjCalibGroupInfo(evaObjList);
        }
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        Object source = evt.getSource();
        if(source instanceof DynamicTextColumnDesc){
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            switch (columnDesc.getKey()) {
                case "calibactivity":
                    // 参与活动
                    List<String> calibActivityList = calibEvaObjActivityMap.get(evt.getRowData().getLong("id"));
                    if(CollectionUtils.isNotEmpty(calibActivityList)){
                        evt.setFormatValue(String.join("；",calibActivityList));
                    }
                    break;
                case "calibgroup":
                    // 校准分组
                    List<String> calibGroupList = calibEvaObjGroupMap.get(evt.getRowData().getLong("id"));
                    if(CollectionUtils.isNotEmpty(calibGroupList)){
                        evt.setFormatValue(String.join("；",calibGroupList));
                    }
                    break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "donothing_viewcalibrecord": // 查看校准记录
                break;
            case "donothing_calibend": // 结束校准
                break;
            default:
                break;
        }
    }

    private List<Long> getEvaObjList() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Primary keys are turned into strings and parsed as longs, so they must be numeric. With
        // no selection the result is an empty list.
        List<Long> evaObjIds = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());
        return evaObjIds;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        switch (operateKey) {
            case "donothing_viewcalibrecord": // 查看校准记录
                openCalibRecordPage();
                break;
            case "donothing_calibend": // 结束校准
                List<Long> evaObjList = getEvaObjList();
                int totalCount = evaObjList.size();
                StringBuilder errResult = new StringBuilder();
                CalibEvalObjApplicationService calibEvalObjApplicationService = new CalibEvalObjApplicationService();
                // endCalibration returns the number of objects it could not end and appends their
                // messages to errResult. For example, 5 selected with 2 failures gives the title
                // "total 5, success 3, failure 2" with errResult as the detail.
                int failureCount = calibEvalObjApplicationService.endCalibration(evaObjList, errResult);
                if(failureCount > 0){
                    String title = ResManager.loadKDString("数据总条数：{0}，成功：{1}，失败：{2}。", "CalibEvalObjList_0", "opmc-epa-formplugin", totalCount, totalCount - failureCount, failureCount);
                    this.getView().showMessage(title,errResult.toString(), MessageTypes.Default);
                    // The list is refreshed even after partial failure so the objects that were
                    // ended show their new state. The return skips the success notification.
                    this.getView().invokeOperation("refresh");
                    return;
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("结束校准成功。", "CalibEvalObjList_1", "opmc-epa-formplugin"));
                this.getView().invokeOperation("refresh");
                break;
        }
    }

    private void openCalibRecordPage() {
        // Uses the focused row's primary key, which is expected to be a Long.
        Long curEvaobjId = (Long)this.getFocusRowPkId();
        ActivityEvaluationObjectEntityService EPA_ACTEVALOBJ = new ActivityEvaluationObjectEntityService();
        // Only the performance file name is read, to build the dialog title. If no object is
        // found, the name stays empty.
        DynamicObject evaObjDy = EPA_ACTEVALOBJ.queryOne("perffile.name", new QFilter[]{new QFilter("id", "=", curEvaobjId)});
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("epa_calibrecordlist");
        listShowParameter.setShowTitle(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Shows only records of this evaluation object whose flow task is processed and whose
        // calibration activity object has not been returned.
        List<QFilter> qFilters = Collections.singletonList(new QFilter("actevalobj.id", "=", curEvaobjId).and("flowrutask.taskstatus", "=", EvaluatingProcessTaskEnum.PROCESSED.getCode()).and("calibgroupobj.calibactobj.status","!=",CalibActObjStatusEnum.RETURNED.getValue()));
        String personName = "";
        if (!ObjectUtils.isEmpty(evaObjDy)) {
            personName = evaObjDy.getString("perffile.name");
        }

        String title = ResManager.loadKDString("{0}的校准记录", "CalibEvalObjList_2", "opmc-epa-formplugin", personName);
        // Long titles are cut to 45 characters plus "...", so a 50-character title becomes 48
        // characters.
        if (title.length() > 45) {
            title = title.substring(0, 45) + "...";
        }

        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, "modifytime desc"));
        listShowParameter.setCaption(title);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("580");
        inlineStyleCss.setWidth("1100");
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The list is declared outside getData, so every getData call of this provider adds to the
        // same list instance.
        List<Long> evaObjIdList = new ArrayList<>(10);
        // Level definitions keyed by level id are loaded once, when the provider is created, and
        // later used to turn stored sequences into level names.
        Map<Long, DynamicObject> perfLevelMap = new PerfCalibrationDomainService().requirePerfLevel();
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                Map<Long, EvalObjCalibrateDataBO> evalObjCalibRecordData = null;
                // If the page has no clop property, the result columns are not in the query and
                // the rows are returned unchanged.
                if (!rows.get(0).containsProperty("clop")) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    String calibstatus = row.getString("calibstatus");
                    // Only rows whose calibstatus differs from the ALIBRATED code are collected
                    // for the calibration record lookup.
                    if (!HRStringUtils.equals(CalibStatusEnum.ALIBRATED.getCode(), calibstatus)) {
                        long evaObjId = row.getLong("id");
                        evaObjIdList.add(evaObjId);
                    }
                }
                // Returns calibration data keyed by evaluation object id. Rows absent from the map
                // are handled in the else branch.
                evalObjCalibRecordData = new CalibGroupObjApplicationService().getEvalObjCalibRecordData(evaObjIdList);
                for (DynamicObject row : rows) {
                    long evaObjId = row.getLong("id");
                    EvalObjCalibrateDataBO evalObjCalibrateDataBO = evalObjCalibRecordData.get(evaObjId);
                    if (evalObjCalibrateDataBO != null) {
                        row.set("csop", evalObjCalibrateDataBO.getCsop());
                        row.set("clop", evalObjCalibrateDataBO.getClop());
                        row.set("calibactivity", evalObjCalibrateDataBO.getCalibactivityDy());
                        row.set("calibgroup", evalObjCalibrateDataBO.getCalibGroupDy());
                        // csoplevel gets a new empty level object that carries only the id from
                        // the record. Its id is read back further down to resolve the level name.
                        DynamicObject csopLevelDy = new PerfLevelEntityService().generateEmptyDynamicObject();
                        csopLevelDy.set("id", evalObjCalibrateDataBO.getCsopLevel());
                        row.set("csoplevel", csopLevelDy);
                        // When the record marks csop as null, the value is blanked rather than
                        // shown.
                        if (evalObjCalibrateDataBO.isCsopisnull()) {
                            row.set("csop", null);
                        }
                    } else {
                        String calibstatus = row.getString("calibstatus");
                        // With no record found, a calibrated row keeps its stored csop unless
                        // csopisnull is set. Any other row has csop cleared.
                        if (HRStringUtils.equals(CalibStatusEnum.ALIBRATED.getCode(), calibstatus)) {
                            if (row.getBoolean("csopisnull")) {
                                row.set("csop", null);
                            }
                        }else {
                            row.set("csop", null);
                        }
                    }
                    // The original csop is blanked when its null flag is set.
                    if (row.getBoolean("ocsopisnull")) {
                        row.set("ocsop", null);
                    }
                    // A level id of 0 means no level. Otherwise the sequence stored in oclop and
                    // the level object for that id go to requireLevelNameBySeq, and the returned
                    // name replaces the sequence.
                    long ocsoplevel = row.getLong("ocsoplevel.id");
                    if (0 != ocsoplevel) {
                        String oclop = row.getString("oclop");
                        DynamicObject perfLevelDy = perfLevelMap.get(ocsoplevel);
                        String levelName = new PerfCalibrationDomainService().requireLevelNameBySeq(perfLevelDy, oclop);
                        row.set("oclop", levelName);
                    }
                    long csoplevel = row.getLong("csoplevel.id");
                    // The same conversion is applied to clop, which at this point may already hold
                    // the value just copied from the calibration record.
                    if (0 != csoplevel) {
                        String rowClop = row.getString("clop");
                        DynamicObject csopLevelDy = perfLevelMap.get(csoplevel);
                        String levelName = new PerfCalibrationDomainService().requireLevelNameBySeq(csopLevelDy, rowClop);
                        row.set("clop", levelName);

                    }
                }
                return rows;
            }
        });
    }

    /**
     * 关闭列表自定义合计
     */
    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        // The flag is set before super is called, so the base class sees custom sums as disabled.
        args.setEnableCustomSum(Boolean.FALSE);
        super.setEnableCustomSum(args);
    }
}
