/*
 * Backs the list of evaluation objects whose assessment is completed for one assessment activity.
 * The activity id arrives as the "activity" custom parameter and nearly every handler reads it
 * again. setFilter narrows the rows to that activity, and a replacement data provider and the
 * packageData handlers reshape the score and level cells. beforeCreateListColumns may insert two
 * current-cycle columns and records flags that packageData reads later. The "complete" operation
 * runs checks and asks for confirmation, and on Yes confirmCallBack ends and archives the
 * activity; "file" archives the selected rows directly and reports per-row failures.
 */
package kd.opmc.epa.formplugin.web.activitymanage.complete;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DecimalColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.hbss.enums.CycleTypeEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * @Description: 考核完成
 */
public class AssessCompleteList extends EvalObjBaseList {
    // 考核模板
    private DynamicObject assessForm;
    private static Log LOGGER = LogFactory.getLog(AssessCompleteList.class);

    /**
     * Maps a level's seq, as a string, to its levelname, taken from the summary performance level
     * of the activity's assessment form. beforePackageData fills it and the lop cell formatter
     * reads it. It is never cleared, so a later fill overwrites entries that have the same seq and
     * keeps the others.
     */
    private Map<String, String> levelMap = new HashMap<>(16);
    /**
     * True when the activity's time plan has neither the evaluation-process node nor the
     * target-formulation node. beforeCreateListColumns sets it; until then it stays false.
     */
    private Boolean isSum = false;
    /**
     * True when the time plan holds the performance-summary node. When isSum is false, this flag
     * together with an mpgenway of "1" makes the current-cycle cells read sop and lop instead of
     * fsop and flop.
     */
    private Boolean isContainSum = false;
    // 考核活动的 mpgenway 取值
    private String isMpgenway = "1";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The base setup runs first, then the shared ListUtils filter setup for this view.
        ListUtils.filterContainerInit(this.getView(), args);
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);

        // The custom parameter is cast straight to Long. The added filter keeps only rows whose
        // assessstaus is the completed status and whose activity is this one, on top of any
        // filters the base class added.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        List<QFilter> qFilters = evt.getQFilters();

        // 只显示状态为“已完成”且为当前考核活动的数据
        QFilter qFilter = new QFilter("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus());
        qFilter.and(new QFilter("activity", "=", activityId));
        qFilters.add(qFilter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();

        // For "complete", the checks run in a fixed order: the activity must be executing, must
        // have no unfinished evaluation objects, and then either has no evaluation objects or has
        // some. The first two failures cancel with a tip. The last two only show an OK/Cancel
        // confirmation under callback id "complete", and confirmCallBack handles the answer.
        if ("complete".equals(operateKey)) {
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
            DynamicObject activity = assessActivityApplicationService.queryOne(activityId);

            // 是否有未完成的评估对象， 如果有， 提示不能操作
            boolean ref = assessActivityApplicationService.checkEndAssessStatus(activityId);
            ActivityEvaluationObjectApplicationService activityEvaluationObjectApplicationService = new ActivityEvaluationObjectApplicationService();
            if (!ActivityStatusEnum.EXECUTING.getValue().equals(activity.getString(
                "activitystatus"))) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("状态为“执行中”的考核活动才能结束。", "AssessCompleteList_0",
                        "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                // 考核执行中才能结束(活动状态不在执行中，状态错乱)
            } else if (ref) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("考核活动中存在未完成考核的评估对象，不支持结束。",
                        "AssessCompleteList_1", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                // 校验是否存在评估对象
            } else if (!activityEvaluationObjectApplicationService.isExistsEvalObj(
                (Long) this.getView().getFormShowParameter().getCustomParam("activity"))) {
                this.getView().showConfirm(
                    ResManager.loadKDString("考核活动中没有参与考核的评估对象，确定结束？",
                        "AssessCompleteList_2", "opmc-epa-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("complete", this));
            } else {
                // 结束时自动归档未归档的评估对象
                this.getView().showConfirm(
                    ResManager.loadKDString("考核活动将结束，未归档的评估对象将自动归档，确定结束？",
                        "AssessCompleteList_13", "opmc-epa-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("complete", this));
            }
        }
        // "file" archives the selected rows here, before the operation itself runs;
        // afterDoOperation then reloads the list.
        if ("file".equals(operateKey)) {
            fileActObj(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String key = eventArgs.getOperateKey();
        // Reloads after "file" so the list shows the rows' updated state.
        if (HRStringUtils.equals(key, "file")) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
        // 获取当前用户id
        long currUserId = RequestContext.get().getCurrUserId();
        // 判断是否有完结或者归档操作的权限
        boolean hasPermission =
            PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "37LTQSOQE94P");
        if (!hasPermission) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。",
                "AssessCompleteList_4", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        // 考核完成操作
        if (HRStringUtils.equals(actionId, "complete")) {
            if (MessageBoxResult.Yes.equals(resultValue)) {
                // On Yes, complete_confirm is first invoked with the variable systeminvoke set to
                // "true". endActivity and then fileActivity run inside a handle from
                // TX.requiresNew that try-with-resources closes.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("systeminvoke", "true");
                this.getView().invokeOperation("complete_confirm", operateOption);
                Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        AssessActivityApplicationService assessActivityApplicationService =
                            new AssessActivityApplicationService();
                        // 结束考核活动
                        assessActivityApplicationService.endActivity(activityId);
                        // 归档操作
                        assessActivityApplicationService.fileActivity(activityId);
                    } catch (Throwable e) {
                        txHandle.markRollback();
                        throw e;
                    }
                }
                // The refresh and the success notice are reached only if both service calls return
                // without throwing.
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("结束成功", "AssessCompleteList_5", "opmc-epa-formplugin",
                        new Object[0]));
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        ActEvalObjManageApplicationService actEvalObjManageApplicationService =
            new ActEvalObjManageApplicationService();
        // 得到评分标度
        PerfSumResultSetBo scale = actEvalObjManageApplicationService.getScale(activityId);
        scale.getNumAccuracy();
        scale.getScaleType();
        // Replaces the list data provider so every fetched page is reshaped before display; an
        // empty page is returned untouched.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    // fsop
                    BigDecimal fsop = row.getBigDecimal("fsop");
                    // fsopisnull
                    boolean sopIsNull = row.getBoolean("fsopisnull");
                    // 如果得分为空
                    if (sopIsNull) {
                        // A true fsopisnull flag blanks the score even when fsop holds a value;
                        // otherwise fsop is written back unchanged.
                        row.set("fsop", null);
                    } else {
                        row.set("fsop", fsop);
                    }
                    String flop = row.getString("flop");
                    DynamicObject floplevel = row.getDynamicObject("floplevel");
                    // 如果两个均有值
                    if (StringUtils.isNotBlank(flop) && floplevel != null) {
                        DynamicObjectCollection cols =
                            floplevel.getDynamicObjectCollection("entryentity");
                        // For example, flop "2" with entries A, B, C reads cols.get(1) and shows
                        // "B".
                        int seq = Integer.parseInt(flop);
                        // When the position is past the end, flop keeps its raw text; for example,
                        // "5" with three entries stays "5".
                        if (cols.size() >= seq) {
                            String levelname = cols.get(seq - 1).getString("levelname");
                            row.set("flop", levelname);
                        }
                    } else {
                        // 如果至少一个为null
                        row.set("flop", null);
                    }
                }
                return rows;
            }
            @Override
            public List<ListField> getListFields() {
                // Adds sop, lop and fsopisnull to the queried fields so each row carries them for
                // getData and for the packageData formatters.
                List<ListField> listFields = super.getListFields();
                ListField sopListField = new ListField("sop");
                sopListField.setFieldName("sop");
                listFields.add(sopListField);
                // 本考核周期等级
                ListField lopListField = new ListField("lop");
                lopListField.setFieldName("lop");
                listFields.add(lopListField);
                // 判断得分是否为空
                ListField listField = new ListField("fsopisnull");
                listField.setFieldName("fsopisnull");
                listFields.add(listField);
                return listFields;
            }
        });
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // 根据考核活动查询考核模板
        DynamicObject atcivityDy =
            new AssessActivityEntityService().queryAssessFormByActivity(activityId);
        // An assessform_id of 0 means no form, so sumperflevel stays null and levelMap is left
        // unchanged.
        Long assessFormId = atcivityDy.getLong("assessform_id");
        DynamicObject sumperflevel = null;
        if (assessFormId != 0) {
            DynamicObject assessForm =
                new AssessFormEntityService().queryAssessFormByPk(assessFormId);
            sumperflevel = assessForm.getDynamicObject("sumperflevel");
        }

        if (sumperflevel != null) {
            Long sumPerfLevelId = (Long) sumperflevel.getPkValue();
            DynamicObject sumPerfLevel =
                new AssessActivityApplicationService().queryPerfLevelById(sumPerfLevelId);
            DynamicObjectCollection levelEntry = sumPerfLevel.getDynamicObjectCollection("entryentity");

            // For example, entries seq 1 "A" and seq 2 "B" give {"1":"A","2":"B"}, so a row with
            // lop "2" later shows "B".
            for (DynamicObject dy : levelEntry) {
                int seq = dy.getInt("seq");
                levelMap.put(String.valueOf(seq), dy.getString("levelname"));
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        Object source = evt.getSource();

        // Only dynamic text and decimal columns are reformatted; every other column kind keeps its
        // default value.
        if (source instanceof DynamicTextColumnDesc) {
            handleDynamicTextColumnDesc(evt);
        } else if (source instanceof DecimalColumnDesc) {
            handleDecimalColumnDesc(evt);
        }
    }

    private void handleDynamicTextColumnDesc(PackageDataEvent evt) {
        DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) evt.getSource();
        DynamicObject row = evt.getRowData();
        boolean isCurrentPeriod = row.getBoolean("iscurperiod");
        String columnKey = columnDesc.getKey();

        // Current-period rows pick one of three formatters using flags set in
        // beforeCreateListColumns: isSum is tested first, then isContainSum with mpgenway "1",
        // else the fallback. For rows outside the current period, the two inserted columns are
        // blanked and other dynamic text columns are left alone.
        if (isCurrentPeriod) {
            if (isSum) {
                setFormattedValueBasedOnSum(evt, row, columnKey);
            } else if (isContainSum && HRStringUtils.equalsIgnoreCase(
                isMpgenway, "1")) {
                setFormattedValueBasedOnContainSum(evt, row, columnKey);
            } else {
                setFormattedValueWithoutSum(evt, row, columnKey);
            }
        } else if ("dynamictextlistcolumnap".equals(columnKey) 
            || "dynamictextlistcolumnap1".equals(columnKey)) {
            evt.setFormatValue("");
        }
    }

    private void setFormattedValueBasedOnSum(PackageDataEvent evt, DynamicObject row, String columnKey) {
        // The score column shows fsop, or a blank when fsopisnull is set. The level column shows
        // flop, which getData has already turned into a level name, or a blank when it is empty.
        if ("dynamictextlistcolumnap".equals(columnKey)) {
            boolean sopIsNull = row.getBoolean("fsopisnull");
            if (sopIsNull) {
                evt.setFormatValue("");
            } else {
                evt.setFormatValue(row.getBigDecimal("fsop"));
            }
        } else if ("dynamictextlistcolumnap1".equals(columnKey)) {
            String flop = row.getString("flop");
            evt.setFormatValue(HRStringUtils.isNotEmpty(flop) ? flop : "");
        }
    }

    private void setFormattedValueBasedOnContainSum(PackageDataEvent evt, DynamicObject row, String columnKey) {
        if ("dynamictextlistcolumnap".equals(columnKey)) {
            // Shows sop directly, with no fsopisnull check. lop is mapped through levelMap, and a
            // lop missing from the map, or an empty map, gives a blank.
            evt.setFormatValue(row.getBigDecimal("sop"));
        } else if ("dynamictextlistcolumnap1".equals(columnKey)) {
            String lop = row.getString("lop");
            evt.setFormatValue(!levelMap.isEmpty() && levelMap.containsKey(lop) ? levelMap.get(lop) : "");
        }
    }

    private void setFormattedValueWithoutSum(PackageDataEvent evt, DynamicObject row, String columnKey) {
        // Produces exactly what setFormattedValueBasedOnSum produces for the same row and column.
        setFormattedValueBasedOnSum(evt, row, columnKey);
    }

    private void handleDecimalColumnDesc(PackageDataEvent evt) {
        DecimalColumnDesc columnDesc = (DecimalColumnDesc) evt.getSource();
        // Only the fsop decimal column is touched, and only to blank it when fsopisnull is set;
        // otherwise the column's own formatting stays.
        if ("fsop".equals(columnDesc.getKey())) {
            DynamicObject row = evt.getRowData();
            boolean sopIsNull = row.getBoolean("fsopisnull");
            if (sopIsNull) {
                evt.setFormatValue("");
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Besides the shared cycle-type handling, this method loads the activity to set isSum,
        // isMpgenway and isContainSum, which the packageData formatters depend on.
        ListUtils.cycleTypeHandle(args, this.getView());

        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        DynamicObject atcivityDy = new AssessActivityEntityService().queryOne(activityId);

        DynamicObjectCollection timePlanEntry = atcivityDy.getDynamicObjectCollection("timeplanentry");
        // Keeps the time plan entries whose node is the evaluation-process or target-formulation
        // node. For example, a plan holding only the performance-summary node yields an empty
        // list, so isSum and isContainSum are both true, and isSum wins because it is tested
        // first.
        List list = timePlanEntry.stream().filter(dy ->
            dy.getDynamicObject("activity").getLong("id")
                == NodeTabMapEnum.EVAL_PROCESS.getNodeId()
                || dy.getDynamicObject("activity").getLong("id")
                == NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()).
            collect(Collectors.toList());

        // 无评估过程、无目标制定节点
        isSum = list.isEmpty();
        isMpgenway = atcivityDy.getString("mpgenway");
        // 是否包含绩效汇总
        isContainSum =
            !timePlanEntry.stream().filter(dy ->
                dy.getDynamicObject("activity").getLong("id")
                    == NodeTabMapEnum.PERF_SUM.getNodeId()).
                collect(Collectors.toList()).isEmpty();

        boolean isgenextmpsop = atcivityDy.getBoolean("isgenextmpsop");
        boolean isneedmpgenway = atcivityDy.getBoolean("isneedmpgenway");

        // The two current-cycle columns are added only when mpsopcategory equals the YEAR cycle
        // ref and both isgenextmpsop and isneedmpgenway are true.
        boolean isYear = HRStringUtils.equals(
            atcivityDy.getString("mpsopcategory"), CycleTypeEnum.YEAR.getRef()) &&
                isgenextmpsop && isneedmpgenway;

        if (isYear) {
            List<IListColumn> listColumns = args.getListColumns();
            // Locates the fsop column so the new columns can sit directly before it.
            int index = findIndexByName(listColumns, "fsop");

            if (index != -1) {
                DynamicTextListColumn sop = createListColumn(
                    "dynamictextlistcolumnap",
                    ResManager.loadKDString("本考核周期得分", "AssessCompleteList_12",
                        "opmc-epa-formplugin", new Object[0]));

                DynamicTextListColumn lop = createListColumn(
                    "dynamictextlistcolumnap1",
                    ResManager.loadKDString("本考核周期等级", "AssessCompleteList_14",
                        "opmc-epa-formplugin", new Object[0]));

                // sop goes in at fsop's index and lop right after it, which pushes fsop two places
                // right. For example, fsop at 4 gives sop at 4, lop at 5 and fsop at 6.
                listColumns.add(index, sop);
                listColumns.add(index + 1, lop);
            }
        }
    }

    /**
     * Scans for the first ListColumn whose list field key equals name, skipping entries of other
     * IListColumn kinds. When nothing matches it returns 5, so a caller inserting at the result
     * places its columns at position 5.
     */
    public static int findIndexByName(List<IListColumn> listColumns, String name) {
        for (int i = 0; i < listColumns.size(); i++) {
            if (listColumns.get(i) instanceof ListColumn) {
                if (listColumns.get(i).getListFieldKey().equals(name)) {
                    return i;
                }
            }
        }
        return 5; // Item with the given name not found
    }

    private DynamicTextListColumn createListColumn(String key, String caption) {
        // Key and list field key are set to the same string, so the key that
        // handleDynamicTextColumnDesc compares against names the column's field as well.
        DynamicTextListColumn col = new DynamicTextListColumn();
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        return col;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        IFormView formView = this.getView();
        // Handles only the perffile_name link on a list view. The default link handling is
        // cancelled before anything else so that only this form opens.
        if (formView instanceof IListView
            && HRStringUtils.equals(args.getFieldName(), "perffile_name")) {
            args.setCancel(true);
            IListView listView = (IListView) formView;
            Object actEvalObjId = listView.getFocusRowPkId();
            ProcessExecuteApplicationService processExecuteApplicationService =
                new ProcessExecuteApplicationService();
            // checkEvalFinishType is called with false for the focused row. A false result means
            // the object has no evaluation record to show, so only a tip appears.
            boolean isShow = processExecuteApplicationService.checkEvalFinishType(actEvalObjId, false);
            if (!isShow) {
                this.getView().showTipNotification(ResManager.loadKDString("当前评估对象未参与评估流程，没有评估记录。",
                    "AssessCompleteList_6", "opmc-epa-formplugin", new Object[0]));
                return;
            }
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("epa_complete_evalinfo");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setPkId(actEvalObjId);
            // The page id joins the list page id, "complete" and the object's pk; for example,
            // page "P1" and pk 100 give "P1complete100".
            showParameter.setPageId(listView.getPageId() + "complete" + actEvalObjId);
            showParameter.setHasRight(true);
            this.getView().showForm(showParameter);
        }
    }

    private void fileActObj(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // Each selected row's primary key is turned into a Long through its text form. All the
        // rows are then loaded as full evaluation objects in one call.
        List<Long> idList = listSelectedData.stream()
            .map(row -> Long.valueOf(row.getPrimaryKeyValue().toString())).collect(Collectors.toList());

        // 查询数据
        ActivityEvaluationObjectDomainService activityEvaluationObjectDomainService =
            new ActivityEvaluationObjectDomainService();
        DynamicObject[] dynamicObjects =
            activityEvaluationObjectDomainService.loadDynamicObjectArray(idList.toArray(new Long[0]));
        // 得到要归档的数据
        StringBuilder errStringList = new StringBuilder();
        int errCount = 0;
        List<DynamicObject> toFileList = new ArrayList<>();

        // Each object is sorted in turn. One that is not in completed status is rejected. A
        // completed one whose ressyncstatus is "20" is rejected with the repeat-archive message.
        // Each rejection adds a line with person name and number, separated by "\n".
        for (DynamicObject dynObj : dynamicObjects) {
            String assessStatus = dynObj.getString("assessstaus");
            String ressyncStatus = dynObj.getString("ressyncstatus");

            if (!AssessStausEnum.COMPLETED.getStatus().equals(assessStatus)) {
                errStringList.append(ResManager.loadKDString(
                    "{0}（{1}）：“考核完成”列表找不到该数据，请检查再执行。", "AssessCompleteList_7",
                    "opmc-epa-formplugin", new Object[]{dynObj.getString(
                        "person.name"), dynObj.getString("person.number")})).append("\n");
                errCount++;
            } else if ("20".equals(ressyncStatus)) {
                errStringList.append(ResManager.loadKDString(
                    "{0}（{1}）：绩效结果已归档，不支持重复归档。", "AssessCompleteList_8",
                    "opmc-epa-formplugin", new Object[]{dynObj.getString(
                        "person.name"), dynObj.getString("person.number")})).append("\n");
                errCount++;
            } else {
                toFileList.add(dynObj);
            }
        }

        // 执行归档
        if (!toFileList.isEmpty()) {
            Long activityId =
                (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            AssessActivityApplicationService assessActivityApplicationService =
                new AssessActivityApplicationService();
            assessActivityApplicationService.fileActivity(toFileList.toArray(new DynamicObject[0]),
                activityId);
        }

        // 显示结果
        displayResultMessage(listSelectedData.size(), errCount, errStringList);
    }

    private void displayResultMessage(int totalSize, int errCount,
                                      StringBuilder errStringList) {
        // The success count is derived as total minus rejections, not from the archive call. For
        // example, 5 selected with 2 rejected reports 5 total, 3 succeeded and 2 failed, with the
        // rejection lines as detail. With no rejections only a success notice is shown.
        if (errCount > 0) {
            String message =
                MessageFormat.format(ResManager.loadKDString("数据总条数：{0}，归档成功：{1}，失败：{2}。",
                    "AssessCompleteList_10", "opmc-epa-formplugin", new Object[0]), totalSize,
                    totalSize - errCount, errCount);
            this.getView().showMessage(message, errStringList.toString(), MessageTypes.Default);
        } else {
            this.getView().showSuccessNotification(
                ResManager.loadKDString("归档成功", "AssessCompleteList_11", "opmc-epa-formplugin",
                    new Object[0]));
        }
    }
}
