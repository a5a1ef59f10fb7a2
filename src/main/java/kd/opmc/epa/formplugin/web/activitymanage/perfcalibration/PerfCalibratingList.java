/*
 * Drives the calibration-stage list of evaluation objects for one assessment activity, reading the
 * custom params "activity", "nodeindex" and "prenode" from its own show parameter throughout.
 * setFilter limits rows to objects that finished the previous node or sit in the calibrating node.
 * beforeDoOperation runs a permission check and validates or opens forms per operation key; the
 * forms close back through closedCallBack, which either refreshes or saves by action id. The data
 * provider rewrites level and score columns page by page. beforePackageData loads two per-page
 * lookup maps that packageData then reads, so the maps must be filled before columns are packaged.
 */
package kd.opmc.epa.formplugin.web.activitymanage.perfcalibration;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ControlTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.calibration.CalibEvalObjApplicationService;
import kd.opmc.epa.business.application.service.calibration.CalibGroupObjApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.calibration.entity.EvalObjCalibrateDataBO;
import kd.opmc.epa.business.domain.perfcalibration.service.PerfCalibrationDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.epa.formplugin.web.utils.permission.ProcessExecutePermissionUtils;

/**
 * @Description 绩效校准列表的页面插件
 */
public class PerfCalibratingList extends EvalObjBaseList implements HRExportPlugin {
	
	/**
	 * Maps an evaluation-object id to the calibration group names shown in the "participategroup"
	 * column. beforePackageData replaces the whole map for each page, and setParticipateGruopValue
	 * reads it. Until the first page loads it is empty, so the column stays blank.
	 */
	private Map<Long,List<String>> PERF_CALI_DATA_MAP = new HashMap<>(16);
	
	/**
	 * Maps an evaluation-object id to calibration activity rows whose "calibactivity.name" values
	 * fill the "participateact" column. It is refilled together with PERF_CALI_DATA_MAP and read
	 * by setParticipateActValue.
	 */
	private Map<Long,List<DynamicObject>> PERF_CALI_ACT_DATA_MAP = new HashMap<>(16);

    /**
     * Turns the current list selection into evaluation objects loaded with their calibration data.
     * Both confirmation and input-result validation depend on it.
     */
    private DynamicObject[] getEvaluationObjects() {
        // 根据选中行的主键查询评估对象
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // Keys are parsed from toString, so Long 101 and String "102" both become Long values. A
        // non-numeric key throws NumberFormatException, and an empty selection sends an empty id
        // list to the domain service.
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
                .map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);

        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        return activityEvaluationObjectDomainService.queryEvalObjWithCalibratById(Arrays.asList(evalObjectIdList));
    }

    /**
     * Only delegates to the base list; no extra listeners are added.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
	public void setFilter(SetFilterEvent e) {
        // These casts unbox, so a missing "nodeindex" or "prenode" param throws
        // NullPointerException. "prenode" arrives as an Integer and is widened to Long to match
        // the filter.
        int nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeindex");
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity"); 
		Long prenode = Long.valueOf(((Integer) this.getView().getFormShowParameter().getCustomParam("prenode")));
        // 前一个节点已完成的过滤条件
        QFilter preFilter = new QFilter("activity", "=", activityId)
                .and("assessnode","=", prenode)
                .and("nodestatus","=", AssessStausEnum.COMPLETED.getStatus());

        // 当前处于校准节点的过滤条件
        QFilter currFilter = new QFilter("activity", "=", activityId)
                .and("assessnode","=", AssessNodeStatusEnum.CALIBRATING.getNodeId())
                .and("nodestatus","=", AssessNodeStatusEnum.CALIBRATING.getStatus());

        // 上述两个过滤条件 or 组合
        QFilter unionFilter = preFilter.or(currFilter);

        // The union is appended to the filters the event already carries, so a row must pass those
        // as well as one of the two node conditions.
        List<QFilter> qFilters = e.getQFilters();
        qFilters.add(unionFilter);
        // Newest modification comes first, and ties are ordered by node index ascending.
        String orderBy = "modifytime desc,nodeindex asc";
        e.setOrderBy(orderBy);
        // 将组合后的过滤条件和排序缓存到页面缓存
        if(!ObjectUtils.isEmpty(qFilters)) {
			// 多个过滤条件组合在一起
			QFilter qFilter = null;
			// Folds every filter into the first one so that a single FilterParameter can describe
			// the whole query. It is then stored as JSON under "listFilters" in the page cache
			// together with the order.
			for (QFilter filter : qFilters) {

				if (qFilter == null) {
					qFilter = filter;
				} else {
					qFilter.and(filter);
				}
			}
			FilterParameter filterParameter = new FilterParameter();
			filterParameter.setFilter(qFilter);
			filterParameter.setOrderBy(orderBy);
			this.getPageCache().put("listFilters", ControlTypes.toJsonString(filterParameter));
		}
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The permission check runs before the operation key is even read. A failure cancels every
        // operation, including keys the switch does not handle.
        boolean permission = ProcessExecutePermissionUtils.checkPermission(getView());
        if(!permission){
            args.setCancel(true);
            return ;
        }

        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();

        // Unlisted keys fall to the default branch and proceed unchanged. perfcali_inputresult
        // only validates here; its form is opened from afterDoOperation.
        switch(operateKey) {
            case "calibration_confirmed":
                // 确认完成
                calibrationConfirmed(args);
                break;
            case "calibration_view":
                // 去查看校准活动
                showCalibrationActView(args);
                break;
            case "calibration_add":
                // 添加评估对象
                calibrationAdd(args);
                break;
            case "calibration_record":
                // 查看校准记录
                calibrationRecord(args);
                break;
            case "perfcali_inputresult":
                // 录入校准结果
                calibrationInputResult(args);
                break;
            default:
        }
    }

    /**
     * @Description 录入校准结果前校验考核活动状态和所选评估对象
     */
    private void calibrationInputResult(BeforeDoOperationEventArgs args) {
        // 考核活动
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // Validation stops at the first failure: activity status first, then each object's
        // iscalibadd flag, then the domain check. Each failure shows one notification and cancels
        // the operation.
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject activityDynObj = assessActivityApplicationService.queryOne(activityId);
        // 判断考核活动状态是否是执行中
        String activityStatus = activityDynObj.getString("activitystatus");
        if(!ActivityStatusEnum.EXECUTING.getValue().equals(activityStatus)){
            this.getView().showErrorNotification(
                    ResManager.loadKDString("状态为“执行中”的考核活动才能操作此功能。","PerfCalibratingList_3","opmc-epa-formplugin",new Object[0]));
            args.setCancel(true);
            return ;
        }

        DynamicObject[] evalObjArr = getEvaluationObjects();

        for(DynamicObject evalObj : evalObjArr){
            // A null flag counts as false. A single object not added from this page rejects the
            // whole selection.
            boolean iscalibadd = null == evalObj.get("iscalibadd") ? Boolean.FALSE : evalObj.getBoolean("iscalibadd");
            // 仅支持对从绩效校准「添加」的评估对象录入结果
            if(!iscalibadd){
                this.getView().showErrorNotification(
                        ResManager.loadKDString("仅支持对从绩效校准“添加”的评估对象录入结果，请重新选择。","PerfCalibratingList_7","opmc-epa-formplugin",new Object[0]));
                args.setCancel(true);
                return ;
            }
        }

        // Ids come from the loaded objects rather than the raw selection keys.
        List<Long> evalObjIdList = Arrays.stream(evalObjArr).map(evalObj -> {
            return evalObj.getLong("id");
        }).collect(Collectors.toList());
        PerfCalibrationDomainService perfCalibrationDomainService = new PerfCalibrationDomainService();
        // The domain service judges the whole id list at once, and a false result rejects every
        // selected object.
        boolean isCanInputResult = perfCalibrationDomainService.isCanInputCalibcationResult(evalObjIdList);
        if(!isCanInputResult){
            this.getView().showErrorNotification(
                    ResManager.loadKDString("不支持对已在校准组进行或完成校准的评估对象录入结果，请重新选择。","PerfCalibratingList_8","opmc-epa-formplugin",new Object[0]));
            args.setCancel(true);
            return ;
        }

    }


    /**
     * @Description 查看当前选中评估对象的校准记录
     */
    private void calibrationRecord(BeforeDoOperationEventArgs args){

        // Uses the focused row, not the multi-selection. Its primary key is cast straight to Long,
        // so it must already be a Long. This handler never cancels the operation.
        ListSelectedRow selRow = ((IListView)this.getView()).getCurrentSelectedRowInfo();
        if (selRow == null) {
            return;
        }
        PerfCalibrationDomainService perfCalibrationDomainService = new PerfCalibrationDomainService();
        ListShowParameter fileParameter = perfCalibrationDomainService.requireCaliRecordParameter(
        		(Long)selRow.getPrimaryKeyValue());
        this.getView().showForm(fileParameter);
    }

    private void calibrationAdd(BeforeDoOperationEventArgs args) {

        // 考核活动
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // Uses the same executing-status gate as input-result entry before letting new objects be
        // picked.
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject activityDynObj = assessActivityApplicationService.queryOne(activityId);
        // 判断考核活动状态是否是执行中
        String activityStatus = activityDynObj.getString("activitystatus");
        if(!ActivityStatusEnum.EXECUTING.getValue().equals(activityStatus)){
            this.getView().showErrorNotification(
                    ResManager.loadKDString("状态为“执行中”的考核活动才能操作此功能。","PerfCalibratingList_3","opmc-epa-formplugin",new Object[0]));
            args.setCancel(true);
            return ;
        }

        PerfCalibrationDomainService perfCalibrationDomainService = new PerfCalibrationDomainService();
        // Builds the picker for the activity's performance files. The "1" argument is passed
        // through exactly as written.
        ListShowParameter fileParameter = perfCalibrationDomainService.requireFileParameter(activityId, "1");
        // 设置行政业务组织的特殊参数
        this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "affiliateadminorg");
        this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "pmd_perffile");
        // 设置回调
        fileParameter.setCloseCallBack(new CloseCallBack(this, "calibration_add"));
        this.getView().cacheFormShowParameter();
        this.getView().showForm(fileParameter);
    }

    /**
     * @Description 在「绩效校准」页面查看完整绩效校准（校准活动）列表页面
     */
    private void showCalibrationActView(BeforeDoOperationEventArgs args) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        // 校准活动
        parameter.setBillFormId("epa_calibactivity");
        // Prefixing the parent view's page id gives one page id for each parent page.
        parameter.setPageId("epa_calibactivity"+ this.getView().getParentView().getPageId());
        parameter.setCaption(ResManager.loadKDString("校准活动","PerfCalibratingList_6","opmc-epa-formplugin",new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    /**
     * @Description 对选中的评估对象确认完成校准
     */
    private void calibrationConfirmed(BeforeDoOperationEventArgs args) {
        // The domain service writes failure reasons into message and returns the failure count.
        // With 5 selected and 2 failed, the title reads total 5, success 3, failure 2.
        DynamicObject[] evalDyArr = getEvaluationObjects();
        int totalCount = evalDyArr.length;
        StringBuilder message = new StringBuilder();
        int nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		PerfCalibrationDomainService domainService = new PerfCalibrationDomainService();
		int failtureCount = domainService.calibrationConfirmed(message, evalDyArr, nodeIndex,activityId);
		if (failtureCount > 0) {
			String title = ResManager.loadKDString("数据总条数：{0}，成功：{1}，失败：{2}。", "PerfCalibratingList_1", "opmc-epa-formplugin",
					new Object[] { totalCount, (totalCount - failtureCount), failtureCount });
			this.getView().showMessage(title, message.toString(), MessageTypes.Default);
			// Both branches invoke "refresh", which comes back through afterDoOperation to
			// refreshPage so the counts update.
			this.getView().invokeOperation("refresh");
		} else {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("确认完成成功", "PerfCalibratingList_2", "opmc-epa-formplugin", new Object[] {}));
			this.getView().invokeOperation("refresh");
		}
	}


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Every invokeOperation("refresh") in this class lands here, so refreshing the list also
        // recounts through refreshPage.
        switch (operateKey) {
            case "refresh":
                // 刷新绩效校准中的数字
                refreshPage();
                break;
            case "calibration_refresh":
                refreshPage();
                break;
             // Opens the input form only after the operation ran uncancelled. The validation
             // happened earlier in calibrationInputResult.
             case "perfcali_inputresult":
                 showInputResultPage();
                 break;
            case "donothing_importcalibresult":
            	// Opens the modal import dialog with the activity, the raw selected keys, the list
            	// caption and both node params. Its close action id makes closedCallBack refresh
            	// the list.
            	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
         		Long activity = (Long) formShowParameter.getCustomParam("activity");
         		
         		Object[] selectIds  = this.getSelectedRows().getPrimaryKeyValues();
         		 
         		FormShowParameter showParameter = new FormShowParameter();
         		showParameter.setFormId("epa_calibresultimport");
         		showParameter.setCustomParam("formId", "epa_actcalibobj");
         		showParameter.setCustomParam("RealPermissionEntityId", "epa_perfcalibrating");
         		showParameter.setCustomParam("activity", activity);
         		showParameter.setCustomParam("ServiceAppId","epa");
         		showParameter.setCustomParam("selectIds", selectIds);
         		showParameter.setCustomParam("ListName", this.getView().getFormShowParameter().getCaption());
         		showParameter.setCustomParam("nodeindex", formShowParameter.getCustomParam("nodeindex"));
         		showParameter.setCustomParam("nodeindex", formShowParameter.getCustomParam("nodeindex"));
         		showParameter.setCustomParam("prenode", formShowParameter.getCustomParam("prenode"));
         		showParameter.getOpenStyle().setShowType(ShowType.Modal);
         		showParameter.setHasRight(true);
         		showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_importcalibresult"));
         		this.getView().showForm(showParameter);
             	break;
            default:
        }

    }

    /**
     * @Description 打开录入校准结果页面
     */
    private void showInputResultPage(){
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        FormShowParameter showParameter = new FormShowParameter();
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // Ids are parsed from the raw selection in the same way as getEvaluationObjects and handed
        // over as a List<Long>.
        List<Long> evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
                .map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());

        showParameter.setFormId("epa_calibinputresult");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activity", activityId);
        showParameter.setCustomParam("evalObjectIds", evalObjectIdList);
        // Closing with this action id triggers a refresh, whatever the form returns.
        showParameter.setCloseCallBack(new CloseCallBack(this, "calibrationInputResultCloseBackByModel"));
        this.getView().showForm(showParameter);

    }

    /**
     * @Description 刷新绩效校准数量
     */
	private void refreshPage() {
        // Unboxes "prenode", so a missing param throws NullPointerException. The counts are
        // refreshed in both this view and its parent view.
        Long prenode = Long.valueOf(((Integer) this.getView().getFormShowParameter().getCustomParam("prenode")));
        // 考核活动
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        ActManageUtils.refreshPerfCalibrationCount(getView(),getView().getParentView(),prenode , activityId);
    }

    /**
     * @Description 回调方法
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The permission is checked again on close. If it fails, nothing is refreshed or saved,
        // even though the child form has already closed.
        boolean permission = ProcessExecutePermissionUtils.checkPermission(getView());
        if(!permission){
            return ;
        }

        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // The import and input-result closes refresh whether or not they return data. Every other
        // action needs non-null return data, and only calibration_add is handled.
        if(HRStringUtils.equals(actionId, "donothing_importcalibresult")){
        	this.getView().invokeOperation("refresh");
        }else if(HRStringUtils.equals(actionId, "calibrationInputResultCloseBackByModel")) {
            this.getView().invokeOperation("refresh");

        }else {
            if (returnData == null) {
                return;
            }
            switch (actionId) {
                case "calibration_add":
                    // 添加评估对象
                    checkEvalObjectAndSave(returnData);
                    break;
                default:
            }
        }
    }

    /**
     * @Description 校验评估对象是否符合操作，并进行落库
     */
	private void checkEvalObjectAndSave(Object returnData) {
		// The picker's return value is cast to ListSelectedRowCollection. An empty pick returns
		// quietly with no message and no refresh.
		ListSelectedRowCollection selectedList = (ListSelectedRowCollection) returnData;
		if (CollectionUtils.isEmpty(selectedList)) {
			return;
		}
		int nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeindex");
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
		int totalCount = selectedList.size();
		Object[] perfFilePkArr = selectedList.getPrimaryKeyValues();

		// Keys are cast directly to Long, so a picker that returns keys of another type throws
		// ClassCastException here.
		List<Long> perfFiles = Arrays.asList(perfFilePkArr).stream().map(data -> (Long) data)
				.collect(Collectors.toList());
		StringBuilder message = new StringBuilder();

		PerfCalibrationDomainService perfCalibrationDomainService = new PerfCalibrationDomainService();
		// The domain service checks each file against the activity and node index and records the
		// reason for each rejection in message. If 4 are picked and none fail, the success
		// notification shows; if 1 fails, the title reads 4, 3, 1.
		int failtureCount = perfCalibrationDomainService.checkEvalObjectAndSave(perfFiles, activityId, message,
				nodeIndex);
		if (failtureCount > 0) {
			String title = ResManager.loadKDString("数据总条数：{0}，成功：{1}，失败：{2}。", "PerfCalibratingList_1", "opmc-epa-formplugin",
					new Object[] { totalCount, (totalCount - failtureCount), failtureCount });
			this.getView().showMessage(title, message.toString(), MessageTypes.Default);
			this.getView().invokeOperation("refresh");
		} else {
			// 添加成功
			this.getView().showSuccessNotification(
					ResManager.loadKDString("添加成功", "PerfCalibratingList_5", "opmc-epa-formplugin", new Object[] {}));
			this.getView().invokeOperation("refresh");
		}
	}


    @Override
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The level map is loaded once, when the provider is created. The anonymous provider keeps
        // it and reuses it for every page it serves.
        Map<Long,DynamicObject> perfLevelMap = new PerfCalibrationDomainService().requirePerfLevel();
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(final int start, final int limit) {
                // 先取得原始数据，然后再包装数据返回
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page returns early, which skips the record lookup.
                if (rows.isEmpty()){
                    return rows;
                }

                // 评估对象 Id 集合
                List<Long> evalIdList = rows.stream().map(rowInfo -> rowInfo.getLong("id")).collect(Collectors.toList());
                // 评估对象对应的校准记录
                Map<Long,EvalObjCalibrateDataBO> caliRecordMap = new CalibGroupObjApplicationService().getEvalObjCalibRecordData(evalIdList);

                for(DynamicObject  row : rows){
                	// 成绩标记为空时置空
                	Boolean fsopisnull = row.getBoolean("fsopisnull");
                	// When the flag is set, the stored score is shown blank instead of its stored
                	// value.
                	if (fsopisnull) {
                		row.set("fsop",null);
                	}
                    // 系统绩效等级专用封装
                    Long floplevel = row.getLong("floplevel.id");
                    // A level id of null or 0 leaves "flop" as stored. Otherwise "flop" is
                    // replaced by the name that requireLevelNameBySeq returns for that level
                    // object and value.
                    if (null != floplevel && 0L != floplevel) {
                        String flop = row.getString("flop");
                        DynamicObject perfLevelDy = perfLevelMap.get(floplevel);
                        String levelName = new PerfCalibrationDomainService().requireLevelNameBySeq(perfLevelDy, flop);
                        row.set("flop", levelName);
                    }
                    // 封装校准折算成绩、校准后绩效等级、所属校准活动、所属校准组
                    Long evalId = row.getLong("id");
                    EvalObjCalibrateDataBO recordBo = caliRecordMap.get(evalId);
                    // A row with no calibration record gets only "csop" cleared; "clop",
                    // "calibactivity" and "calibgroup" keep their loaded values.
                    if(HRObjectUtils.isEmpty(recordBo)){
                        row.set("csop",null);
                        continue;
                    }
                    Long csoplevel = recordBo.getCsopLevel();
                    // Applies the same level-name resolution to the calibrated level, using the
                    // level id and "clop" from the record.
                    if (null != csoplevel && 0L != csoplevel) {
                        String clop = recordBo.getClop();
                        DynamicObject csopLevelDy = perfLevelMap.get(csoplevel);
                        String levelName = new PerfCalibrationDomainService().requireLevelNameBySeq(csopLevelDy, clop);
                        row.set("clop",levelName);
                    }

                    // 校准折算成绩标记为空时置空
                    boolean csopisnull = recordBo.isCsopisnull();
                    // When the flag is false, the record's score is copied as is, even if it is
                    // null.
                    if(csopisnull){
                        row.set("csop",null);
                    }else{

                        BigDecimal csop = recordBo.getCsop();
                        row.set("csop",csop);
                    }

                    // 设置所属校准活动和校准组
                    DynamicObject calibactivityDy = recordBo.getCalibactivityDy();
                    // Overwrites the row's activity and group references with the ones from the
                    // record.
                    row.set("calibactivity", calibactivityDy);
                    DynamicObject calibGroupDy = recordBo.getCalibGroupDy();
                    row.set("calibgroup", calibGroupDy);
                }

                return rows;
            }
        });
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
        super.beforeCreateListColumns(args);
    }

    /**
     * 设置参与校准组、参与校准活动列的显示值
     */
	@Override
	public void packageData(final PackageDataEvent evt) {
		// Only dynamic text columns are handled. Their values come from the maps filled in
		// beforePackageData, not from the row data.
		final Object source = evt.getSource();
		if (source instanceof DynamicTextColumnDesc) {
			DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
			switch (columnDesc.getKey()) {
			case "participategroup":
				setParticipateGruopValue(evt);
				break;
			case "participateact":
				setParticipateActValue(evt);
				break;
			default:
				break;
			}
		}
	}
	
	private void setParticipateActValue(final PackageDataEvent dataEvent) {
		final DynamicObject actEvalObj = dataEvent.getRowData();
		// A missing or empty entry leaves the format value unset, so the cell stays blank.
		List<DynamicObject> perfCaliDateList = PERF_CALI_ACT_DATA_MAP.get(actEvalObj.getLong("id"));
		if(CollectionUtils.isEmpty(perfCaliDateList)) {
			return;
		}
		StringBuilder actSb = new StringBuilder();
		int size = perfCaliDateList.size();
		// Names are joined with a full-width semicolon and none after the last, so A and B give
		// "A；B".
		for (int index = 0; index < size; index++) {
			DynamicObject perfCaliDate = perfCaliDateList.get(index);
			String caliActName = perfCaliDate.getString("calibactivity.name");
			actSb.append(caliActName);
			if(index < size -1) {
				actSb.append("；");
			}
		}
		dataEvent.setFormatValue(actSb.toString());
	}
	
	private void setParticipateGruopValue(final PackageDataEvent dataEvent) {
		final DynamicObject actEvalObj = dataEvent.getRowData();
		List<String> calibGroupList = PERF_CALI_DATA_MAP.get(actEvalObj.getLong("id"));
		if(CollectionUtils.isNotEmpty(calibGroupList)) {
			// Uses the same full-width separator as the activity column.
			dataEvent.setFormatValue(String.join("；", calibGroupList));
		}
	}
	
	@Override
	public void beforePackageData(final BeforePackageDataEvent dataEvent) {
		super.beforePackageData(dataEvent);
		final DynamicObjectCollection pageData = dataEvent.getPageData();
		// With all rows selected, or an empty page, the maps are not reloaded and keep the
		// previous page's contents.
		boolean selectedAllRows = ((ListModel)dataEvent.getSource()).isSelectedAllRows();
		if (!pageData.isEmpty() && !selectedAllRows) {
			List<Long> actObjIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
			// Each assignment replaces the whole map, so only ids on the current page have
			// entries.
			PERF_CALI_DATA_MAP = new CalibEvalObjApplicationService().getEvaObjCalibGroupInfo(actObjIds);
			PERF_CALI_ACT_DATA_MAP = new PerfCalibrationDomainService().queryCalibActivityObj(actObjIds);
		}
	}

	@Override
	public void setEnableCustomSum(EnableCustomSumEvent args){
        // The flag is set to false before delegating, so the base class receives it already
        // disabled.
        args.setEnableCustomSum(Boolean.FALSE);
        super.setEnableCustomSum(args);
	}
	
}
