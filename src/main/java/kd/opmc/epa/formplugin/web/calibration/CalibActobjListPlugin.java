/*
 * Backs a list of calibration objects that is opened for one calibration activity, whose id
 * arrives in the custom parameter "calibact", and optionally for one group, passed as the string
 * parameter "groupId". The group value "root" or "0" selects the activity-level view, which adds
 * and deletes objects; a numeric group id selects the group view, which moves members in and out.
 * List hooks build the query filter, relabel performance levels, and fill the group-name column.
 * Operation hooks open modal pickers and cancel the operation, and closedCallBack performs the
 * actual save once the picker returns. After the activity's datastatus becomes "30", every
 * operation is blocked.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.service.operatelog.OperateLogService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.calibration.CalibActObjApplicationService;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.calibration.entity.AddFromAnotherGroupResBO;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActObjEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibActivityEntityService;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibGroupObjEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.service.CalibActObjDomainService;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupObjDomainService;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.formplugin.web.calibration.utils.CalibUtils;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.epa.formplugin.web.utils.CalibActivityUtils;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * List plugin instance state is limited to GROUPNAME_MAP; everything else is re-read from the form
 * show parameters on each event, so the "calibact" and "groupId" custom parameters must be present
 * whenever any hook runs.
 */
public class CalibActobjListPlugin extends HRDataBaseList {
    /**
     * The operation key for deletion. It is intercepted in beforeDoOperation, where it opens a
     * confirm box, and it is reused as the operation key in the audit log written by delCalibObj.
     */
    public static final String DELETE_CALIBOBJ = "deletecalibobj";
    /** 当前组 */
    private static final String GROUP_ID = "groupId";
    /** 从其他组调入组员 */
    private static final String ADD_FROM_ANOTHER = "add_from_another";
    /** 当前组退出组员 */
    private static final String EXIT_GROUP = "exit_group";
    /** 选择人员添加按钮 */
    private static final String ADD_PERSON = "add_person";
    /** 选择考核活动添加按钮 */
    private static final String ADD_FROM_ACTIVITY = "add_from_activity";
    /** 选择校准组添加 */
    private static final String ADD_GROUP = "add_group";
    /** 导入校准对象 */
    private static final String IMPORT_GROUP = "import_group";
    /** 校准组ID */
    private static final String CALIBGROUP = "calibgroup";
    private static final String DELETE = "delete";
    /**
     * Links showDeleteConfirm to confirmCallBack. The confirm listener is registered with this id,
     * and the switch in confirmCallBack routes on it, so both sides must use the same value.
     */
    public static final String CONFIRM_CALLBACK_DELETECALIBOBJ = "confirm_callback_deletecalibobj";
    /** 校准活动ID */
    public static final String CALIBACT = "calibact";
    /** 组名MAP */
    private Map<Long, String> GROUPNAME_MAP = new HashMap<>(16);
    /**
     * 本类静态常量 - 用于获取绩效档案人员f7过滤参数
     */
    private static final String PERFFILE_PMDPERSON_NAME = "perffile.pmdperson.name";
    /**
     * 绩效共享 - 用于获取绩效档案人员f7过滤参数
     */
    private static final String BUSSINESSFIELD_NUMBER =  "105010_S";

    /**
     * 建立列前
     *
     * @param args
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The person name and number columns are pinned. The null check allows list layouts that
        // omit either column.
        List<String> fixedColumnList = Arrays.asList("person.name","person.number");
        fixedColumnList.forEach(column -> {
            if(args.getListColumn(column)!=null){
                args.getListColumn(column).setFixed(true);
            }
        });
        // When the list is opened as a lookup (picker), the name column loses its hyperlink so
        // that clicking a row selects it instead of navigating.
        ListShowParameter parameter = (ListShowParameter)this.getView().getFormShowParameter();
        if(parameter.isLookUp()){
            IListColumn listColumn=args.getListColumn("name");
            listColumn.setHyperlink(false);
        }
        Long calibactId = (Long)this.getView().getFormShowParameter().getCustomParam(CALIBACT);
        CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
        CALIB_ACTIVITY_ENTITY_SERVICE.queryOne(calibactId);
    }

    /**
     * 建立列表数据提供对象前，主要用于控制列表数据的显示
     * @param args
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Wraps the platform provider so that displayed rows get a readable level name in
        // "actevalobj.oclop". The rows are still fetched by the standard query built from
        // setFilter.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                getBillDataCount();
                DynamicObjectCollection rows = super.getData(start, limit);
                // A select-all query is used to collect keys rather than to render a page, so its
                // rows are returned untouched and the level lookup is skipped.
                boolean isSelectedAllRows = this.getQueryBuilder().isSelectedAllRows();
                if(!isSelectedAllRows) {
                    if(rows.isEmpty()){
                        return rows;
                    }

                    //将绩效等级的代码改为名称
                    PerfCalibrationDomainService PERF_CALIBRATION_DOMAIN_SERVICE = new PerfCalibrationDomainService();
                    // The performance-level configurations are loaded once per page and keyed by
                    // level id. Each row below then resolves its own level without a further
                    // query.
                    Map<Long, DynamicObject> perfLevelMap = PERF_CALIBRATION_DOMAIN_SERVICE.requirePerfLevel();

                    //遍历记录集
                    for (DynamicObject row : rows) {
                        // Rows with no level configuration, whether the id is null or 0, keep
                        // their raw "oclop" value.
                        Long floplevel = row.getLong("actevalobj.floplevel.id");
                        if (null == floplevel || 0 == floplevel) {
                            continue;
                        }
                        String oclop = row.getString("actevalobj.oclop");
                        DynamicObject perfLevelDy = perfLevelMap.get(floplevel);
                        // The stored code is overwritten in the row itself with the name that the
                        // domain service derives from the row's level configuration and the code.
                        // For example, a row with level id 12 and code "3" shows whatever name
                        // level 12 defines for "3".
                        String levelName = PERF_CALIBRATION_DOMAIN_SERVICE.requireLevelNameBySeq(perfLevelDy, oclop);
                        row.set("actevalobj.oclop", levelName);
                    }
                }
                return rows;
            }

        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // "root" or "0" means the activity-level view. That view shows add/import/delete buttons
        // and hides the group-member buttons; any other group id gives the reverse.
        String groupId = (String)this.getView().getFormShowParameter().getCustomParam(GROUP_ID);
        boolean visible = "root".equals(groupId)|| "0".equals(groupId);
        this.getView().setVisible(!visible, new String[] {"add_from_another", "exit_group"});
        this.getView().setVisible(visible, new String[] {"add_person", "add_from_activity", "add_group", "import_group", "delete"});

        try {
            //禁用按钮
            Long calibactId = (Long)this.getView().getFormShowParameter().getCustomParam(CALIBACT);
            CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
            DynamicObject calibActivity = CALIB_ACTIVITY_ENTITY_SERVICE.queryOne(calibactId);
            // Once the activity's datastatus is "30", all seven action buttons are hidden in both
            // views, on top of the per-view toggling above.
            if("30".equals(calibActivity.getString("datastatus"))) {
                this.getView().setVisible(false, new String[] {"add_person", "add_from_activity", "add_group", "import_group", "delete", "add_from_another", "exit_group"});
            }
        } catch (Exception exception) {
            this.getView().showErrorNotification(ResManager.loadKDString("校准活动“已删除”，请重新刷新页面。", "CalibActobjListPlugin_7", "opmc-epa-formplugin", new Object[0]));
        }

    }

    /**
     * 设置过滤
     * @param filterEvent 过滤事件
     */
    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        super.setFilter(filterEvent);
        Long calibactId = (Long)this.getView().getFormShowParameter().getCustomParam(CALIBACT);
        // Every list query is restricted to the current activity, whatever group is selected.
        QFilter filter = new QFilter("calibactivity", "=", calibactId);
        // Group filtering is applied only when "groupId" is neither blank nor "root". A
        // non-numeric value here makes Long.parseLong throw.
        if (!HRStringUtils.isEmpty((String)this.getView().getFormShowParameter().getCustomParam(GROUP_ID)) && !HRStringUtils.equals((String)this.getView().getFormShowParameter().getCustomParam(GROUP_ID),"root")) {
            Long groupId = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam(GROUP_ID));
            CalibGroupObjEntityService CALIB_GROUP_OBJ_ENTITY_SERVICE = new CalibGroupObjEntityService();
            List<Long> objs;
            // For a real group, only evaluation objects that have a group-object row in this group
            // and activity are shown, ignoring group rows whose calibration object has status
            // "90".
            if (groupId != 0L) {
                QFilter qFilter = new QFilter("calibgroup","=",groupId);
                qFilter.and(new QFilter("calibactivity","=",calibactId));
                qFilter.and(new QFilter("calibactobj.status","!=","90"));

                DynamicObject[] dyns = CALIB_GROUP_OBJ_ENTITY_SERVICE.query("actevalobj.id", new QFilter[]{qFilter});
                objs = Arrays.stream(dyns).map(data -> data.getLong("actevalobj.id")).collect(Collectors.toList());
                filter.and(new QFilter("actevalobj","in",objs));
            } else {
                QFilter qFilter = new QFilter("calibgroup","!=",groupId);
                qFilter.and(new QFilter("calibactivity","=",calibactId));
                qFilter.and(new QFilter("calibactobj.status","!=","90"));

                DynamicObject[] dyns = CALIB_GROUP_OBJ_ENTITY_SERVICE.query("actevalobj.id", new QFilter[]{qFilter});
                objs = Arrays.stream(dyns).map(data -> data.getLong("actevalobj.id")).collect(Collectors.toList());
                filter.and(new QFilter("actevalobj","not in",objs));
            }


        }
        //剔除状态为90的校准对象
        filter.and(new QFilter("status", "!=", "90"));
        // The filter is appended to the event's filter list rather than replacing it, so filters
        // added by the superclass still apply.
        filterEvent.getQFilters().add(filter);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Both calls only adjust the list's presentation before data is bound.
        BosListUtil.setListBgColor(this.getView(), "#ffffff");
        BosListUtil.setGripAndMargin(this.getView());
    }

    /**
     * 包装数据之前
     * @param event 事件
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        // When the model is loading every row for a select-all, group names are not needed, and
        // the map is left as it is.
        boolean selectedAllRows = ((ListModel)event.getSource()).isSelectedAllRows();
        DynamicObjectCollection pageData = event.getPageData();
        if(!pageData.isEmpty()&&!selectedAllRows) {
            // 组信息处理
            String groupId = (String)this.getView().getFormShowParameter().getCustomParam(GROUP_ID);
            Long calibActId = (Long)this.getView().getFormShowParameter().getCustomParam(CALIBACT);
            // Only rows that carry an evaluation object contribute ids. Rows without one will not
            // find a name in packageData.
            List<Long> objIds = pageData.stream().filter(data -> data.getDynamicObject("actevalobj")!=null)
                .map(actObj -> actObj.getDynamicObject("actevalobj").getLong("id")).collect(Collectors.toList());
            CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
            // The current group is passed as 0 in the activity-level view; otherwise the numeric
            // "groupId" is passed. The returned map is keyed by evaluation-object id.
            GROUPNAME_MAP = CALIB_GROUP_OBJ_DOMAIN_SERVICE.getCaliObjGroupNames(objIds, calibActId, ("root".equals(groupId)||"0".equals(groupId)) ? 0L : Long.parseLong(groupId));
        }
    }

    /**
     * 数据包
     * @param evt event事件
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        Object source = evt.getSource();
        // Two columns are custom-formatted: the text column "calibgroup", which takes names from
        // GROUPNAME_MAP, and the base-data column "actevalobj.ocsop".
        if(source instanceof TextColumnDesc) {
            TextColumnDesc columnDesc = (TextColumnDesc)source;
            if (CALIBGROUP.equals(columnDesc.getKey())) {
                DynamicObject rowData = evt.getRowData();
                // An empty map leaves the platform's default value. A row whose id is missing from
                // the map gets a null display value.
                if(rowData != null && !GROUPNAME_MAP.isEmpty()) {
                    Long id = rowData.getDynamicObject("actevalobj").getLong("id");
                    String groupNames = GROUPNAME_MAP.get(id);
                    evt.setFormatValue(groupNames);
                }
            }
        }else if(source instanceof BaseDataColumnDesc){
            BaseDataColumnDesc columnDesc = (BaseDataColumnDesc)source;
            // When the "ocsopisnull" flag is set, the score cell is blank; otherwise the score is
            // shown without trailing zeros. For example, 85.50 is displayed as 85.5.
            if ("actevalobj.ocsop".equals(columnDesc.getKey())){
                DynamicObject rowData = evt.getRowData();
                if(rowData.getBoolean("actevalobj.ocsopisnull")||rowData.get("actevalobj")==null){
                    evt.setFormatValue(null);
                }else{
                    evt.setFormatValue(rowData.getBigDecimal("actevalobj.ocsop").stripTrailingZeros());

                }
            }
        }
    }

    /**
     * 执行操作前
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 添加操作前判断校准活动状态
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();
        ListShowParameter listShowParameter = null;
        try {
            // Every operation key passes through this guard first, including keys the switch below
            // does not handle. A finished activity (datastatus "30") or one that can no longer be
            // loaded cancels the operation.
            Long calibactId = (Long)this.getView().getFormShowParameter().getCustomParam(CALIBACT);
            CalibActivityEntityService CALIB_ACTIVITY_ENTITY_SERVICE = new CalibActivityEntityService();
            DynamicObject calibActivity = CALIB_ACTIVITY_ENTITY_SERVICE.queryOne(calibactId);
            if("30".equals(calibActivity.getString("datastatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("校准活动“已结束”，不支持此操作。", "CalibActobjListPlugin_6", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } catch (Exception exception) {
            this.getView().showErrorNotification(ResManager.loadKDString("校准活动“已删除”，请重新刷新页面。", "CalibActobjListPlugin_7", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // Each case either opens a modal picker and cancels the operation, with the real work done
        // later in closedCallBack, or validates and lets the operation continue.
        switch (operateKey) {
            // 选择人员添加
            case ADD_PERSON:
                // The picker's close-callback id "actevalobj" is how closedCallBack recognises a
                // person selection and routes it to saveCalibObjs.
                listShowParameter = getshowActObjectForm("epa_caliactivityf7list", "epa_calibactobjectf7",
                    ResManager.loadKDString("添加评估对象", "CalibActobjListPlugin_27",
                    "opmc-epa-formplugin", new Object[0]), "actevalobj");
                // 获取权限规则
                QFilter activityFliter = (QFilter)HRMServiceHelper.invokeHRMPService("hrcs",
                    "IHRCSDataPermissionService", "getDataRule",
                    new Object[]{RequestContext.get().getCurrUserId(), "24E05ECYZ6K0", "epa_activity",
                        "47150e89000000ac", new HashMap<>()});
                // 获取可授权的绩效活动
                AssessActivityEntityService ACTIVITY_ENTITY = new AssessActivityEntityService();
                DynamicObject[] dyns = ACTIVITY_ENTITY.query("id", new QFilter[]{activityFliter});
                List<Long> activityIds = Arrays.stream(dyns).map(data -> data.getLong("id")).collect(Collectors.toList());
                // 只能选择可授权活动下的评估对象
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("activity", "in", activityIds));
                listShowParameter.setHasRight(true);
                this.getView().showForm(listShowParameter);
                args.setCancel(true);
                return;
            // 选择考核活动添加
            case ADD_FROM_ACTIVITY:
                // The picker lists activities and reports back under the id "activity". The node,
                // visibility and status conditions below are checked again per activity in
                // saveCalibObjsByActivity after selection.
                listShowParameter = getshowActObjectForm("bos_listf7", "epa_activity_calib",
                    ResManager.loadKDString("考核活动列表", "CalibActobjListPlugin_29",
                    "opmc-epa-formplugin",new Object[0]), "activity");
                QFilter qfilter = new QFilter("perfworkflow.entryentity.node","=",6L);
                qfilter.and(new QFilter("perfworkflow.entryentity.isshow","=", "1"));
                // 只查进行中
                qfilter.and(new QFilter("activitystatus", "=", "30"));

                // Users without permission on every organisation see only activities whose scheme
                // organisation is in their permitted set.
                HasPermOrgResult PERM_ORG_RESULT = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
                if (!PERM_ORG_RESULT.hasAllOrgPerm()) {
                    QFilter qFilter = new QFilter("scheme.org","in",PERM_ORG_RESULT.getHasPermOrgs());
                    qfilter.and(qFilter);
                }
                // 补充权限过滤
                qfilter.and(
                    (QFilter)HRMServiceHelper.invokeHRMPService("hrcs",
                    "IHRCSDataPermissionService", "getDataRule",
                    new Object[]{RequestContext.get().getCurrUserId(), "24E05ECYZ6K0", "epa_activity",
                        "47150e89000000ac", new HashMap<>()}));

                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
                listShowParameter.setHasRight(true);
                // Activities modified most recently are listed first.
                listShowParameter.getListFilterParameter().setOrderBy("modifytime desc");
                this.getView().showForm(listShowParameter);
                args.setCancel(true);
                return;
            // 删除操作
            case DELETE_CALIBOBJ:
                // When any group that holds a selected object is locked, bizCheckMutex has already
                // shown the holder's name, and the confirm dialog is not opened.
                if(checkMutex()) {
                    return;
                }
                // The deletion itself runs from confirmCallBack after the user confirms. The
                // platform operation is cancelled so that nothing runs now.
                showDeleteConfirm();
                args.setCancel(true);
                return;
            // 选择校准组添加
            case ADD_GROUP:
                // ADD_GROUP runs in two passes. On the first pass there is no
                // "systeminvoke"="true", so the group picker is shown and the operation is
                // cancelled. closedCallBack then stores the chosen group and "systeminvoke"="true"
                // and invokes ADD_GROUP again, which takes the branch below.
                String systeminvoke = this.getView().getPageCache().get("systeminvoke");
                if (HRStringUtils.isEmpty(systeminvoke) || !HRStringUtils.equals(systeminvoke, "true")) {
                    args.setCancel(true);
                    showAddGroupF7();
                    return;
                }
                // The flag is reset at once, so the next user click opens the picker again instead
                // of reusing the cached group.
                this.getView().getPageCache().put("systeminvoke", "false");
                String calibGroupId = this.getView().getPageCache().get("calibGroupId");
                // The picked group id is handed to the operation through its option variables.
                // Batch size "0" is passed to the operation as well.
                source.getOption().setVariableValue("calibGroupId", calibGroupId);
                source.getOption().setVariableValue("batchop_batchsize", "0");
                return;
            // 当前组退出组员
            case EXIT_GROUP:
                // The current group is checked for a lock held under "epa_calibgrpmemlist".
                // "groupId" must be numeric here, because this button is visible only in the group
                // view.
                if(CalibUtils.checkMutexWithCurrentUser(this.getView(),
                    Long.valueOf(Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam(GROUP_ID))),
                    "epa_calibgrpmemlist")) {
                    args.setCancel(true);
                    return;
                }
                // This may cancel the operation depending on the group's status. The members
                // actually leave in afterDoOperation, via exitGroup.
                checkBeforeExitGroup(args);
                return;
            // 从其他组调入组员
            case ADD_FROM_ANOTHER:
                // 校验互斥
                if(CalibUtils.checkMutexWithCurrentUser(this.getView(),
                    Long.valueOf(Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam(GROUP_ID))),
                    "epa_calibgrpmemlist")) {
                    return;
                }
                checkDataAndShowGroupF7();
                return;
            default:
        }
    }

    /**
     * Collects the primary keys of the picked groups and checks each for a lock. computeIfAbsent
     * queries each group only once, even if it appears twice. A return value that is not a row
     * collection, or an empty collection, yields an empty map and therefore false.
     */
    private boolean checkMutexForAddGroup(Object returnData) {
        Map<Long, Boolean> checkMutexResult = new HashMap<>(16);
        if(returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rowCollection = (ListSelectedRowCollection)returnData;
            if (!rowCollection.isEmpty()) {
                List<Long> groupIds = new ArrayList<>(10);
                for (ListSelectedRow selectedRow : rowCollection) {
                    if (selectedRow == null) {
                        continue;
                    }
                    Long groupId = (Long)selectedRow.getPrimaryKeyValue();
                    groupIds.add(groupId);
                }
                // 校验互斥
                groupIds.stream().forEach(groupId ->  checkMutexResult.computeIfAbsent(groupId,
                    key -> CalibUtils.checkMutexWithCurrentUser(groupId, "epa_calibgrpmemlist")));
            }
        }
        return bizCheckMutex(checkMutexResult);
    }

    /**
     * Resolves the selected calibration-object rows to their evaluation objects, mapping a missing
     * one to 0. It then finds every group those objects belong to in this activity and returns
     * true if any of those groups is locked.
     */
    private boolean checkMutex() {
        Map<Long, Boolean> checkMutexResult = new HashMap<>(16);
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // 已选中的记录ID集合
        List<Long> selectedIds = selectedRows.stream().map(row -> Long.parseLong(String.valueOf(row.getPrimaryKeyValue())))
            .collect(Collectors.toList());
        CalibActObjEntityService CALIB_ACT_OBJ_ENTITY_SERVICE = new CalibActObjEntityService();
        DynamicObject[] calibObjs = CALIB_ACT_OBJ_ENTITY_SERVICE.loadDynamicObjectArray(selectedIds.stream().toArray());
        List<Long> actEvalObjs = Arrays.stream(calibObjs)
            .map(calibObj -> calibObj.getDynamicObject("actevalobj") != null ? calibObj.getDynamicObject("actevalobj").getLong("id") : 0L)
            .collect(Collectors.toList());
        // 获取操作上下文信息
        // groupId 当前页面所属的组ID
        String groupId = (String)this.getView().getFormShowParameter().getCustomParam(GROUP_ID);
        Long calibActId = (Long)this.getView().getFormShowParameter().getCustomParam(CALIBACT);
        // 校准对象（评估对象）所在的组信息Map（不包含自己）
        CalibGroupObjDomainService CALIB_GROUP_OBJ_DOMAIN_SERVICE = new CalibGroupObjDomainService();
        // The current group is passed as 0 in the activity-level view, so the returned map lists,
        // per evaluation object, the groups to check.
        Map<Long, List<Long>> calibObjGroupIds = CALIB_GROUP_OBJ_DOMAIN_SERVICE
            .getCaliObjGroupIds(actEvalObjs, calibActId, ("root".equals(groupId) || "0".equals(groupId))? 0L : Long.parseLong(groupId));
        // 校验互斥
        actEvalObjs.stream().forEach(actEvalObj -> {
            if(calibObjGroupIds.get(actEvalObj) != null) {
                //校验评估对象所属校准组是否有命令在执行
                calibObjGroupIds.get(actEvalObj).stream()
                    .forEach(group -> checkMutexResult.computeIfAbsent(group,
                    key -> CalibUtils.checkMutexWithCurrentUser(group, "epa_calibgrpmemlist")));
            }
        });
        // 业务逻辑
        return bizCheckMutex(checkMutexResult);
    }

    /**
     * Shows one error notification for each locked group and returns whether any group was locked.
     * For example, with {5=true, 7=false}, only group 5's lock holder is looked up, one
     * notification is shown, and the result is true.
     */
    private boolean bizCheckMutex(Map<Long, Boolean> checkMutexResult){
        DataMutex dataMutex = DataMutex.create();
        MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
        checkMutexResult.entrySet().stream().forEach(entry ->  {
            if(entry.getValue()){
                // 获取提供的信息
                String lockId = entry.getKey() + "";
                // The lock is looked up under the group id as a string, with the same
                // "epa_calibgrpmemlist" key used by the checks. The "userid" entry identifies who
                // holds it.
                Map<String, String> lockInfo = dataMutex.getLockInfo(lockId, "process_netctrl", "epa_calibgrpmemlist");
                long userId = Long.parseLong(lockInfo.get("userid"));
                Map<Object, DynamicObject> cacheUserObjs = BusinessDataReader
                    .loadFromCache(new Object[] {userId}, dt);
                DynamicObject userObj = cacheUserObjs.get(userId);
                // If the user is not found in the cache, the message still appears, with an empty
                // name.
                String personName = "";
                if(userObj != null) {
                    personName = userObj.getString("name");
                }
                // 输出提示信息
                String errMsg = ResManager.loadKDString("“{0}”正在PC端编辑该记录，请稍后再试或联系系统管理员。", "CalibActobjListPlugin_30", "opmc-epa-formplugin", new Object[] {personName});
                this.getView().showErrorNotification(errMsg);
            }
        });
        return checkMutexResult.values().contains(Boolean.TRUE);
    }

    /**
     * 退出组校验
     * @param args
     */
    private void checkBeforeExitGroup(BeforeDoOperationEventArgs args) {
        // Loads the current group and cancels the exit when it cannot be found or when its
        // datastatus is CALIBING or COMPLETED. Any other status lets the operation continue.
        Long groupId = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam(GROUP_ID));
        CalibGroupApplicationService CALIB_GROUP_APPLICATION_SERVICE = new CalibGroupApplicationService();
        DynamicObject[] groups = CALIB_GROUP_APPLICATION_SERVICE.queryGroupById(Collections.singletonList(groupId));
        if (ObjectUtils.isEmpty(groups) || groups[0] == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“校准组”。", "CalibActobjListPlugin_3", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        String dataStatus = groups[0].getString("datastatus");
        if (CalibGroupDataStatusEnum.CALIBING.getValue().equals(dataStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("校准组状态为“校准中”，不支持调整校准对象。", "CalibActobjListPlugin_31", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
        } else if (CalibGroupDataStatusEnum.COMPLETED.getValue().equals(dataStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("校准组状态为“已完成”，不支持调整校准对象。", "CalibActobjListPlugin_32", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * 显示F7
     *  "add_from_another" 从其他组调入组员
     */
    private void checkDataAndShowGroupF7() {
        // The activity-level view and a blank group id are rejected with a tip, because a target
        // group is needed to receive the members.
        String groupId = (String)this.getView().getFormShowParameter().getCustomParam(GROUP_ID);
        // 空的或者非法ID
        if (HRStringUtils.isBlank(groupId) || "root".equals(groupId)|| "0".equals(groupId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“校准组”。", "CalibActobjListPlugin_33", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        List<Long> calibGroupIds = new ArrayList<>(10);
        calibGroupIds.add(Long.parseLong(groupId));
        CalibGroupApplicationService CALIB_GROUP_APPLICATION_SERVICE = new CalibGroupApplicationService();
        DynamicObject[] groups = CALIB_GROUP_APPLICATION_SERVICE.queryGroupById(calibGroupIds);
        // The group may have been deleted since the tree was built, so an empty or null result
        // stops the flow here.
        if (groups == null || groups.length == 0 || groups[0] == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前校准组不存在，请检查是否已被删除。", "CalibActobjListPlugin_4", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        DynamicObject group = groups[0];
        // 校准组状态为“校准中”或“已完成”时，提示不支持调整校准对象
        String dataStatus = group.getString("datastatus");
        if (CalibGroupDataStatusEnum.CALIBING.getValue().equals(dataStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("校准组状态为“校准中”，不支持调整校准对象。",
                "CalibActobjListPlugin_31", "opmc-epa-formplugin", new Object[0]));
            return;
        } else if (CalibGroupDataStatusEnum.COMPLETED.getValue().equals(dataStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("校准组状态为“已完成”，不支持调整校准对象。",
                "CalibActobjListPlugin_37", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        String grouF7Caption = ResManager.loadKDString("校准组列表","CalibActobjListPlugin_5",
            "opmc-epa-formplugin",new Object[0]);

        // The picker reports back under ADD_FROM_ANOTHER. It lists the other groups of this
        // activity; the current group is excluded by id, so members cannot be pulled from the
        // group they are already in.
        ListShowParameter groupF7ListParam = getshowActObjectForm("bos_listf7", "epa_calibgroup_f7", grouF7Caption, ADD_FROM_ANOTHER);
        // 根据校准活动获取校准组，过滤掉自己
        Long caliActivityId = (Long)this.getView().getFormShowParameter().getCustomParam(CALIBACT);
        QFilter qFilter = new QFilter("calibactivity", "=", caliActivityId);
        qFilter.and(new QFilter("id", "!=" , group.getLong("id")));
        groupF7ListParam.getListFilterParameter().getQFilters().add(qFilter);
        groupF7ListParam.setMultiSelect(true);
        this.getView().showForm(groupF7ListParam);
    }

    /**
     * 删除确认框
     */
    private void showDeleteConfirm() {

        // Null entries in the selection are skipped, so the count shown is the number of real
        // primary keys.
        List<Long> deletePkIds = new ArrayList<>(10);
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        for (ListSelectedRow selectedRow : selectedRows) {
            if (selectedRow == null) {
                continue;
            }
            deletePkIds.add((Long)selectedRow.getPrimaryKeyValue());
        }
        String formatMsg = ResManager.loadKDString("将删除的校准对象数量：{0}。已加到校准组的对象也将同步删除，确定删除？",
            "CalibActobjListPlugin_0", "opmc-epa-formplugin", new Object[] {deletePkIds.size()});
        // The answer is delivered to confirmCallBack under CONFIRM_CALLBACK_DELETECALIBOBJ.
        this.getView().showConfirm(formatMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CALLBACK_DELETECALIBOBJ, this));

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            // 删除操作
            case CONFIRM_CALLBACK_DELETECALIBOBJ:
                // Deletion runs only when the result is Yes. Any other result closes the box
                // without action.
                if (MessageBoxResult.Yes.equals(result)) {
                    delCalibObj();
                }
                break;
            default:
                return;
        }
    }

    /**
     * 删除
     */
    private void delCalibObj() {
        // A non-blank message from the permission check aborts the deletion before any selected
        // key is read.
        String permMsg = CalibUtils.permCheck();
        if (!HRStringUtils.isBlank(permMsg)) {
            this.getView().showErrorNotification(permMsg);
            return;
        }
        List<Long> deletePkIds = new ArrayList<>(10);
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        for (ListSelectedRow selectedRow : selectedRows) {
            if (selectedRow == null) {
                continue;
            }
            deletePkIds.add((Long)selectedRow.getPrimaryKeyValue());
        }
        CalibActObjApplicationService CALIB_ACT_OBJ_APPLICATION_SERVICE = new CalibActObjApplicationService();
        // The service returns one map per failed object, with "personName" and "msg". An empty
        // list means every object was deleted.
        List<Map<String, String>> failMsgList = CALIB_ACT_OBJ_APPLICATION_SERVICE.deleteCalibActObj(deletePkIds);
        if (failMsgList != null && failMsgList.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                "CalibActobjListPlugin_1", "opmc-epa-formplugin", new Object[0]));
        } else {
            if (failMsgList == null) {
                failMsgList = new ArrayList<>(10);
            }
            StringBuilder failMsgBuilder = new StringBuilder();
            for (Map<String, String> map : failMsgList) {
                if (map == null) {
                    continue;
                }
                failMsgBuilder.append(map.get("personName")).append("-").append(map.get("msg"));
                failMsgBuilder.append("\r\n");
            }
            // The success count is the number selected minus the failures. For example, 5 selected
            // with 2 failure maps gives total 5, success 3, failure 2, and the detail text lists
            // the two "name-message" lines.
            String title = ResManager.loadKDString("数据总条数：{0}，成功：{1}，失败：{2}。","CalibActobjListPlugin_2", "opmc-epa-formplugin",
                new Object[] {deletePkIds.size(), deletePkIds.size()-failMsgList.size(), failMsgList.size()});
            this.getView().showMessage(title, failMsgBuilder.toString(), MessageTypes.Default);
        }
        // An audit log entry is written only when at least one object was deleted. failMsgList is
        // non-null at this point because of the replacement above.
        if(deletePkIds.size() > failMsgList.size()) {
            // 写入日志
            OperateLogService.commonWriteLog("24E05ECYZ6K0", "epa_calibactobj", DELETE_CALIBOBJ,
                new MultiLangEnumBridge("删除", "CalibActobjListPlugin_42", "opmc-epa-formplugin"),
                new MultiLangEnumBridge("删除成功", "CalibActobjListPlugin_43", "opmc-epa-formplugin"), new String[0]);
        }
        // The refresh also fires afterDoOperation's "refresh" case, which rebuilds the parent tree
        // so that group counts follow the deletion.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 显示选择校准组列表
     */
    private void showAddGroupF7() {
        // Only groups of this activity in TO_BE_CAILB status can be chosen. The picker's return
        // arrives in closedCallBack under ADD_GROUP.
        ListShowParameter showParameter = getshowActObjectForm("epa_addgroupf7", "epa_calibgroupf7",
            ResManager.loadKDString("校准组列表", "CalibActobjListPlugin_40", "opmc-epa-formplugin", new Object[0]),
            ADD_GROUP);
        // 根据校准活动获取待校准的校准组
        Long caliActivityId = (Long)this.getView().getFormShowParameter().getCustomParam(CALIBACT);
        QFilter qFilter = new QFilter("calibactivity", "=", caliActivityId)
            .and(new QFilter("datastatus", "=", CalibGroupDataStatusEnum.TO_BE_CAILB.getValue()));

        showParameter.getListFilterParameter().getQFilters().add(qFilter);
        this.getView().showForm(showParameter);

    }

    /**
     * Builds a modal lookup list of 960×580 with multi-select, carrying the activity id as
     * "calibact". The closeCallBack argument becomes the actionId that closedCallBack switches on.
     */
    private ListShowParameter getshowActObjectForm(String formId, String billFormId, String caption,
        String closeCallBack) {
        ListShowParameter listShowParameter = new ListShowParameter();
        // 设置标识，以便区分是哪个列表打开的
        listShowParameter.setBillFormId(billFormId);
        listShowParameter.setFormId(formId);
        Long calibActId = (Long)this.getView().getFormShowParameter().getCustomParam(CALIBACT);
        // 参数带着校准活动
        listShowParameter.setCustomParam(CALIBACT, calibActId);
        listShowParameter.setCaption(caption);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setMultiSelect(true);
        // 设置大小
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960");
        styleCss.setHeight("580");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, closeCallBack));
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        return listShowParameter;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // 选择校准组添加
            case ADD_GROUP:
                this.getView().invokeOperation("refresh");
                // 写入日志
                OperateLogService.commonWriteLog("24E05ECYZ6K0", "epa_calibactobj", "add_from_activity",
                    new MultiLangEnumBridge("选择考核活动添加", "CalibActobjListPlugin_38", "opmc-epa-formplugin"),
                    new MultiLangEnumBridge("选择考核活动添加成功", "CalibActobjListPlugin_39", "opmc-epa-formplugin"), new String[0]);
                return;
            // 刷新树
            case "refresh":
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright","true");
                this.getView().getParentView().invokeOperation("rebuildtree", option);
                this.getView().sendFormAction(this.getView().getParentView());
                return;
            // 当前组退出组员
            case EXIT_GROUP:
                exitGroup();
                this.getView().invokeOperation("refresh");

                return;
            default:
                return;
        }
    }

    /**
     * 退出组
     */
    private void exitGroup() {
        // The selected rows' primary keys are passed together with the current group and activity.
        // "groupId" must be numeric here.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // 校准活动ID
        Long calibactId = (Long)this.getView().getFormShowParameter().getCustomParam(CALIBACT);
        // 校准组ID
        Long groupId = Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam(GROUP_ID));
        CalibGroupApplicationService CALIB_GROUP_APPLICATION_SERVICE = new CalibGroupApplicationService();
        CALIB_GROUP_APPLICATION_SERVICE.exitGroup(primaryKeyValues, groupId, calibactId);
    }

    /**
     * Handles the result of every picker and page opened by this plugin, routing on the actionId
     * that was given to CloseCallBack.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // 无权限时刷新并返回
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0",
            "epa_calibactobj","47150e89000000ac");
        // Without this permission, nothing a picker returned is saved; the list is only refreshed.
        if(!isPass) {
            this.getView().invokeOperation("refresh");
            return;
        }
        Long calibactId = (Long)this.getView().getFormShowParameter().getCustomParam(CALIBACT);

        // actevalobj 表示通过人员添加
        if ("actevalobj".equals(closedCallBackEvent.getActionId())) {
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection rowCollection = (ListSelectedRowCollection)returnData;
                // 保存校准对象
                saveCalibObjs(calibactId, rowCollection);
                // 写入日志
                OperateLogService.commonWriteLog("24E05ECYZ6K0", "epa_calibactobj", "add_from_activity",
                    new MultiLangEnumBridge("选择评估对象添加", "CalibActobjListPlugin_40", "opmc-epa-formplugin"),
                    new MultiLangEnumBridge("选择评估对象添加成功", "CalibActobjListPlugin_41", "opmc-epa-formplugin"), new String[0]);
            }
            this.getView().invokeOperation("refresh");

        }
        // activity 表示通过考核活动添加
        if ("activity".equals(closedCallBackEvent.getActionId())) {
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection rowCollection = (ListSelectedRowCollection)returnData;
                saveCalibObjsByActivity(calibactId, rowCollection);
            }
            this.getView().invokeOperation("refresh");
        }
        // 从其他组调入组员
        if (ADD_FROM_ANOTHER.equals(closedCallBackEvent.getActionId())) {
            // The lock check runs before the permission message is shown. A locked source group
            // stops the flow whatever the permission result is.
            String msg = CalibUtils.permCheck();
            if (checkMutexForAddGroup(returnData)) return;
            if (!HRStringUtils.isBlank(msg)) {
                this.getView().showErrorNotification(msg);
                return;
            }
            // 从其他组添加组员
            doAddFromAnotherCallback(returnData);
        }

        // 选择校准组添加
        if (ADD_GROUP.equals(closedCallBackEvent.getActionId())) {
            if (returnData != null) {
                // The group picker returns the literal "add_group" when the user chooses to create
                // a group; anything else is taken as the chosen group id. That id is cached and
                // ADD_GROUP is invoked again to run its second pass.
                if ("add_group".equals(returnData)) {
                    // 添加校准组
                    showAddNewGroupPage();
                }else {
                    IPageCache pageCache = this.getView().getPageCache();
                    pageCache.put("systeminvoke", "true");
                    pageCache.put("calibGroupId", String.valueOf(returnData));
                    this.getView().invokeOperation(ADD_GROUP);
                }
            } else {
                this.getView().invokeOperation("refresh");
            }

        }
        // After the new-group page closes, the flag is removed so that ADD_GROUP takes its
        // first-pass branch and reopens the picker, which now includes the new group.
        if("addNewGroup".equals(closedCallBackEvent.getActionId())) {
            IPageCache pageCache = this.getView().getPageCache();
            pageCache.remove("systeminvoke");
            this.getView().invokeOperation(ADD_GROUP);
        }

    }

    /**
     * 处理从其它校准组添加回调
     * @param returnData
     */
    private void doAddFromAnotherCallback(Object returnData) {
        // Pulls the members of the picked groups into the current group. Nothing happens for an
        // empty selection or in the activity-level view.
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rowCollection = (ListSelectedRowCollection)returnData;
            if (!rowCollection.isEmpty()) {
                List<Long> groupIds = new ArrayList<>(10);
                for (ListSelectedRow selectedRow : rowCollection) {
                    if (selectedRow == null) {
                        continue;
                    }
                    Long groupId = (Long)selectedRow.getPrimaryKeyValue();
                    groupIds.add(groupId);
                }
                String groupId = (String)this.getView().getFormShowParameter().getCustomParam(GROUP_ID);
                if (HRStringUtils.isBlank(groupId) || "root".equals(groupId) || "0".equals(groupId)) {
                    return;
                }
                CalibGroupApplicationService CALIB_GROUP_APPLICATION_SERVICE = new CalibGroupApplicationService();
                AddFromAnotherGroupResBO groupTipsBO = CALIB_GROUP_APPLICATION_SERVICE
                    .addGroupObjFromAnotherGroup(Long.parseLong(groupId), groupIds);
                // A non-null result gives a summary with group, success and failure counts plus
                // one line per non-blank failure message. A null result is treated as full
                // success.
                if (groupTipsBO != null) {
                    String title = ResManager.loadKDString("校准组个数：{0}，加入成功：{1}，失败：{2}。",
                        "CalibActobjListPlugin_8", "opmc-epa-formplugin",
                        new Object[] {groupTipsBO.getGroupCount(), groupTipsBO.getSuccessCount(), groupTipsBO.getFailCount()});
                    StringBuilder msgBuilder = new StringBuilder();
                    List<String> failMsgList = groupTipsBO.getFailMsg();
                    if (failMsgList != null) {
                        for (String failMsg : failMsgList) {
                            if (HRStringUtils.isBlank(failMsg)) {
                                continue;
                            }
                            msgBuilder.append(failMsg);
                            msgBuilder.append("\r\n");
                        }
                    }
                    this.getView().showMessage(title, msgBuilder.toString(), MessageTypes.Default);
                } else {
                    this.getView().showSuccessNotification(
                        ResManager.loadKDString("添加成功。", "CalibActobjListPlugin_14", "opmc-epa-formplugin", new Object[0]));
                }
                // 刷新列表数据
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 显示新增校准组页面
     */
    private void showAddNewGroupPage() {
        // Opens the group form in add mode in a new main tab, passing the activity id as a string
        // and marking it as coming from the activity. Closing it triggers the "addNewGroup" branch
        // of closedCallBack.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_calibgroup");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setHasRight(true);
        // 传递校准活动ID
        Long caliActivityId = (Long)this.getView().getFormShowParameter().getCustomParam(CALIBACT);
        formShowParameter.setCustomParam("calibActivityId", String.valueOf(caliActivityId));
        // 标识来自校准活动
        formShowParameter.setCustomParam("isFromCalibActivity", true);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "addNewGroup"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 保存评估对象 add_person
     * @param calibactId
     * @param rowCollection
     */
    private void saveCalibObjs(Long calibactId, ListSelectedRowCollection rowCollection) {
        // The picked evaluation objects are loaded by primary key. The empty collection is passed
        // through to the domain service as its second argument.
        Object[] actObjPkArr = rowCollection.getPrimaryKeyValues();
        DynamicObjectCollection calibActObjDyns = new DynamicObjectCollection();
        ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = new ActivityEvaluationObjectEntityService();
        DynamicObject[] dyns = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.loadDynamicObjectArray(actObjPkArr);

        realSaveByActEvalObjs(calibactId, calibActObjDyns, dyns, rowCollection);
    }

    /**
     * 保存评估对象 add_from_activity
     * @param calibactId
     * @param rowCollection
     */
    private void saveCalibObjsByActivity(Long calibactId, ListSelectedRowCollection rowCollection) {
        Object[] actObjPkArr = rowCollection.getPrimaryKeyValues();
        DynamicObjectCollection calibActObjDyns = new DynamicObjectCollection();
        AssessActivityEntityService ACTIVITY_ENTITY = new AssessActivityEntityService();
        DynamicObject[] activityDyns = ACTIVITY_ENTITY.loadDynamicObjectArray(actObjPkArr);
        // Keeps only the selected activities whose status is "30" and whose visible workflow
        // entries include node 6. This mirrors the picker filter, in case an activity changed
        // after it was listed.
        List<DynamicObject> activities = Arrays.stream(activityDyns).filter(data -> {
            if(!HRStringUtils.equalsIgnoreCase(data.getString("activitystatus"), "30")) {
                return false;
            }
            DynamicObjectCollection entryEntity = data.getDynamicObject("perfworkflow").getDynamicObjectCollection("entryentity");
            List<DynamicObject> filterList = entryEntity.stream().filter(perfworkflow -> perfworkflow.getBoolean("isshow")).collect(Collectors.toList());
            for (int i = 0;i < filterList.size(); i++) {
                DynamicObject obj = filterList.get(i);
                if(obj.getDynamicObject("node").getLong("id") == 6) {
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());

        Set<Long> activityIds = activities.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());

        // Names are kept for every selected activity, qualifying or not, because
        // activityValidateMessage reports on all of them.
        Map<Long,String> activityNames = Arrays.stream(activityDyns).collect(Collectors.toMap(k -> k.getLong("id"), v ->  v.getString("name")));
        DynamicObject[] allDyns = new DynamicObject[0];
        // 所有对象
        Map<Long,Integer> acttivityActEvalObjs = new HashMap<>(16);
        // 校验后的评估对象
        Map<Long,Integer> sucessDynsActEvalObjs = new HashMap<>(16);
        int allActEvabjs = 0;
        ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE = new ActivityEvaluationObjectEntityService();
        // For each selected activity, the objects passing the calibration filter are collected,
        // and the total number of evaluation objects in that activity is counted. Both figures are
        // kept per activity for the summary.
        for (Object activityId : actObjPkArr) {
            QFilter qFilter = CalibActivityUtils.getCalibActEvaObjFilter((Long)activityId);
            qFilter.and(new QFilter("activity","=",activityId));

            DynamicObject[] dyns = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.loadDynamicObjectArray(new QFilter[]{qFilter});
            int allCount = ACTIVITY_EVALUATION_OBJECT_ENTITY_SERVICE.count(new QFilter[]{new QFilter("activity","=",activityId)});
            allActEvabjs = allActEvabjs + allCount;
            allDyns = CalibActivityUtils.mergeArrays(allDyns, dyns);

            acttivityActEvalObjs.put((Long)activityId, allCount);
            sucessDynsActEvalObjs.put((Long)activityId, dyns.length);
        }
        Long calibactivityId  = (Long)this.getView().getFormShowParameter().getCustomParam(CALIBACT);
        // allDyns 对应考核活动的评估对象
        // 返回已校准组对象
        CalibActObjDomainService CALIB_ACT_OBJ_DOMAIN_SERVICE = new CalibActObjDomainService();
        // The objects passed in that could not be saved are returned; they are grouped by activity
        // below.
        List<DynamicObject> existHasEnters = CALIB_ACT_OBJ_DOMAIN_SERVICE.saveCalibActObjAndUpdateStatus(calibactId, calibActObjDyns, allDyns, calibactivityId);
        // 汇总错误信息
        // 失败且存在活动

        Map<Long, List<DynamicObject>> faildMap = existHasEnters.stream().collect(Collectors.groupingBy(data ->data.getLong("activity.id")));
        // 活动不满足条件
        List<DynamicObject> notConformList = Arrays.stream(allDyns).filter(data -> {
            return !activityIds.contains(data.getLong("activity.id"));
        }).collect(Collectors.toList());
        existHasEnters.addAll(notConformList);
        String errmessage = activityValidateMessage(activityNames, acttivityActEvalObjs, sucessDynsActEvalObjs, faildMap, activityIds);
        // Success is reported only when nothing failed and the per-activity report is empty.
        if (existHasEnters.size() == 0 && HRStringUtils.isEmpty(errmessage)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("添加成功条数：{0}。", "CalibActobjListPlugin_25", "opmc-epa-formplugin", new Object[] {allDyns.length}));
        } else {
            // Success is computed as collected objects minus failures. For example, 12 objects
            // collected with 3 failures shows success 9, failure 3, next to the number of
            // activities selected.
            String title = ResManager.loadKDString("数据总条数：{0}，添加成功：{1}，失败：{2}。","CalibActobjListPlugin_24",
                "opmc-epa-formplugin", new Object[] {rowCollection.size(), allDyns.length - existHasEnters.size(),
                    existHasEnters.size()});
            this.getView().showMessage(title, errmessage, MessageTypes.Default);
        }
    }

    /**
     * Saves individually picked evaluation objects after checking their activities and current
     * workflow node. Every picked object that is not saved gets one line in the result.
     */
    private void realSaveByActEvalObjs(Long calibactId, DynamicObjectCollection calibActObjDyns, DynamicObject[] dyns,
        ListSelectedRowCollection rowCollection) {
        Long calibactivityId = (Long)this.getView().getFormShowParameter().getCustomParam(CALIBACT);
        List<Long> activity = Arrays.stream(dyns).map(data -> data.getLong("activity.id")).collect(Collectors.toList());
        AssessActivityEntityService ACTIVITY_ENTITY = new AssessActivityEntityService();
        DynamicObject[] activityDyns = ACTIVITY_ENTITY.loadDynamicObjectArray(activity.toArray(new Long[0]));
        // For each qualifying activity, this records the node of the visible workflow entry just
        // before node 6, as it appears in the entry order.
        Map<Long, Long> preNodeMap = new HashMap<>(16);
        List<DynamicObject> activities = Arrays.stream(activityDyns).filter(data -> {
            if (!HRStringUtils.equalsIgnoreCase(data.getString("activitystatus"), "30")) {
                return false;
            }
            DynamicObjectCollection entryEntity =
                data.getDynamicObject("perfworkflow").getDynamicObjectCollection("entryentity");
            List<DynamicObject> filterList = entryEntity.stream()
                .filter(perfworkflow -> perfworkflow.getBoolean("isshow")).collect(Collectors.toList());
            for (int i = 0; i < filterList.size(); i++) {
                DynamicObject obj = filterList.get(i);
                if (obj.getDynamicObject("node").getLong("id") == 6) {
                    if (i > 0) {
                        preNodeMap.put(data.getLong("id"),
                            filterList.get(i-1).getDynamicObject("node").getLong("id"));
                    }
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());
        Set<Long> activityIds = activities.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
        // An object qualifies when its activity passed the check above and it either sits at node
        // 6 with nodestatus "20" or sits at the activity's preceding node with nodestatus "30".
        // For example, with preceding node 4, an object at node 4 in status "30" qualifies, but
        // the same object in status "20" does not.
        List<DynamicObject> conformList = Arrays.stream(dyns).filter(data -> {
            return activityIds.contains(data.getLong("activity.id")) && ((data
                .getLong("assessnode.id") == 6L
                && HRStringUtils.equalsIgnoreCase(data.getString("nodestatus"), "20"))
                || (Objects.equals(data.getLong("assessnode.id"), preNodeMap.get(data.getLong("activity.id")))
                    && HRStringUtils.equalsIgnoreCase(data.getString("nodestatus"), "30")));
        }).collect(Collectors.toList());
        CalibActObjDomainService CALIB_ACT_OBJ_DOMAIN_SERVICE = new CalibActObjDomainService();
        List<DynamicObject> existHasEnters = CALIB_ACT_OBJ_DOMAIN_SERVICE.saveCalibActObjAndUpdateStatus(calibactId,
            calibActObjDyns, conformList.toArray(new DynamicObject[0]), calibactivityId);
        // faildDyns holds the objects the service rejected; unsave holds the ids of the qualifying
        // objects that were sent to the service.
        Set<Long> faildDyns = existHasEnters.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
        Set<Long> unsave = conformList.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
        StringBuilder errorMessage = new StringBuilder();
        // A line is written for an object whose activity failed, whose save was rejected, or that
        // never qualified. Each unsaved object therefore appears once.
        for (DynamicObject dataEntity : dyns) {
            Long activityId = dataEntity.getLong("activity.id");
            if (!activityIds.contains(activityId) || faildDyns.contains(dataEntity.getLong("id"))
                || !unsave.contains(dataEntity.getLong("id"))) {
                recordNotExistValidateMessage(dataEntity, errorMessage);
            }
        }
        if (StringUtils.isEmpty(errorMessage)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("添加成功{0}条",
                "CalibActobjListPlugin_23", "opmc-epa-formplugin", new Object[] {rowCollection.size()}));
        } else {
            // Success is the qualifying count minus the rejected count. For example, 4 picked, 3
            // qualifying and 1 rejected gives total 4, success 2, failure 2.
            String title = ResManager.loadKDString("数据总条数：{0}，添加成功：{1}，失败：{2}。", "CalibActobjListPlugin_24",
                "opmc-epa-formplugin",
                new Object[] {rowCollection.size(), conformList.size() - faildDyns.size(),
                    rowCollection.size() - (conformList.size() - faildDyns.size())});

            this.getView().showMessage(title, errorMessage.toString(), MessageTypes.Default);
        }
    }

    /**
     * 记录校准对象已存在或已不在校准中的提示信息
     * @param dataEntity
     * @param errorMessage
     */
    private static void recordNotExistValidateMessage(DynamicObject dataEntity, StringBuilder errorMessage) {
        // The separator goes before every entry except the first, so the message has no leading
        // blank line.
        if (StringUtils.isNotBlank(errorMessage)) {
            errorMessage.append("\n");
        }
        errorMessage.append(ResManager.loadKDString("{0}（{1}）：校准对象已存在或已不在校准中。",
            "CalibActobjListPlugin_21","opmc-epa-formplugin",new Object[] {dataEntity.getDynamicObject("person").getString("name"),
                dataEntity.getDynamicObject("person").getString("number")}));

    }

    /**
     * 根据考核活动添加错误信息
     * @param activityNames
     * @param acttivityActEvalObjs
     * @param sucessDynsActEvalObjs
     * @param faildMap
     * @param activityIds
     * @return
     */
    private static String activityValidateMessage(Map<Long, String> activityNames, Map<Long, Integer> acttivityActEvalObjs,
        Map<Long, Integer> sucessDynsActEvalObjs, Map<Long, List<DynamicObject>> faildMap, Set<Long> activityIds) {
        // Builds one report line per selected activity. Lines are separated by newlines, and an
        // activity that fully succeeded produces no line.
        StringBuilder errorMessage = new StringBuilder();
        acttivityActEvalObjs.forEach((key, value) -> {
            Integer allCount = acttivityActEvalObjs.get(key);
            Integer successCount = sucessDynsActEvalObjs.get(key);
            Integer faildCount = faildMap.get(key) == null ? 0 : faildMap.get(key).size();
            // An activity that failed the status/node check reports zero found, zero success and
            // zero failure.
            if (!activityIds.contains(key)) {
                if (StringUtils.isNotBlank(errorMessage)) {
                    errorMessage.append("\n");
                }
                errorMessage.append(ResManager.loadKDString("{0}：已找到人数：{1}，成功：{2}，失败：{3}。",
                    "CalibActobjListPlugin_22", "opmc-epa-formplugin",
                    new Object[] {activityNames.get(key), 0, 0, 0}));

            } else if (faildCount == 0) {
                if (StringUtils.isNotBlank(errorMessage)) {
                    errorMessage.append("\n");
                }
                errorMessage.append(ResManager.loadKDString("{0}：已找到人数：{1}，成功：{2}，失败：{3}。",
                    "CalibActobjListPlugin_22", "opmc-epa-formplugin",
                    new Object[] {activityNames.get(key), successCount, successCount - faildCount, faildCount}));
            } else if (allCount != successCount - faildCount) {
                if (StringUtils.isNotBlank(errorMessage)) {
                    errorMessage.append("\n");
                }
                errorMessage.append(ResManager.loadKDString(
                    "{0}：已找到人数：{1}，成功：{2}，失败：{3}，失败原因：已在校准活动中或已不在“考核活动>校准中”列表。",
                    "CalibActobjListPlugin_36", "opmc-epa-formplugin",
                    new Object[] {activityNames.get(key), successCount, successCount - faildCount, faildCount}));
            }
        });
        return errorMessage.toString();
    }

    /**
     * F7过滤钩子<br>
     * “绩效档案人员（f7）”直接过滤绩效共享的人员
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // For the field "perffile.pmdperson.name", the picker is restricted to people whose
        // business field number equals BUSSINESSFIELD_NUMBER. Other fields are left to the
        // superclass filters.
        super.filterContainerBeforeF7Select(args);
        // 获取字段标识
        String fieldName = args.getFieldName();
        // 关联数据 - 绩效档案
        if (PERFFILE_PMDPERSON_NAME.equals(fieldName)) {
            // 绩效共享 规则
            List<QFilter> qFilters = args.getQfilters();
            qFilters.add(new QFilter("bussinessfield.number", "=", BUSSINESSFIELD_NUMBER));
        }
    }
}
