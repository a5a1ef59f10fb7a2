/*
 * Lists evaluation-target rows whose assessment object sits at the node just before the current
 * one in an evaluation flow, and lets the user assign evaluators to the selected rows through a
 * modal form. The scope comes from the form's custom params "activity", "flowDefId", "nodeindex"
 * and "flownode". setFilter caches the previous node's status in the page cache, and checkActObj
 * later compares selected rows against it. beforePackageData loads evaluator text for the current
 * page into evaluatorMap, and packageData reads it for each cell. The seteval operation runs in
 * two passes: the first opens the modal, and closedCallBack re-invokes it with the modal's result
 * in the page cache, after which the list refreshes itself.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluator;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;

public class SetEvaluatorCorssList extends HRDataBaseList {

    /**
     * The property paths below point into each row's linked actevalobj and person records; the
     * first four are matched against the previous node in setFilter and getDefaultFilter.
     */
    private static final String ACTOBJ_DEFPROC = "actevalobj.evalflow";

    private static final String ACTOBJ_NODESTATUS = "actevalobj.nodestatus";

    private static final String ACTOBJ_NODEINDEX = "actevalobj.nodeindex";

    private static final String ACTOBJ_ASSESSNODE = "actevalobj.assessnode";

    /**
     * HEADSCULPTURE through INDCTR_NAME, together with fseq, are the columns pinned as fixed in
     * beforeCreateListColumns.
     */
    private static final String HEADSCULPTURE = "person.headsculpture";

    private static final String AFFILIATEADMINORG = "actevalobj.affiliateadminorg.name";

    private static final String PERSON_NAME = "actevalobj.perffile.name";

    private static final String PERSON_NUMBER="person.number";

    private static final String INDCTR_NAME = "indctrname";

    /**
     * Maps a row primary key to that row's evaluator text for the current page. beforePackageData
     * replaces it whole and packageData reads it for each cell, so a row with no entry yields null
     * and shows as not set.
     */
    private Map<Long, String/*评价人*/> evaluatorMap = new HashMap<>(16);
    /**
     * Keeps only rows whose object is at index nodeindex - 1, on the node id the service returns
     * for that index, with that node's status. For example, nodeindex 3 matches objects at index
     * 2.
     */
    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        Object flowId = this.getView().getFormShowParameter().getCustomParam("flowDefId");
        Integer nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        int lastIndex = nodeIndex - 1;
        ActEvalObjManageApplicationService actEvalObjService = new ActEvalObjManageApplicationService();
        Long lastNodeId = actEvalObjService.getNodeIdByActIdAndIndex(activityId, lastIndex);
        String lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(lastNodeId).getStatus();
        // The status is cached because checkActObj runs in a later request and compares each
        // selected object's status against this value.
        this.getView().getPageCache().put("nodestatus", lastNodeStatus);
        QFilter qfilter = new QFilter("activity", "=", activityId)
                .and(ACTOBJ_DEFPROC, "=", Long.parseLong(flowId.toString()))
                .and(ACTOBJ_NODESTATUS, "=", lastNodeStatus)
                .and(ACTOBJ_ASSESSNODE, "=", lastNodeId)
                .and(ACTOBJ_NODEINDEX, "=", lastIndex);
        List<QFilter> filterList = evt.getQFilters();
        filterList.add(qfilter);
        QFilter actIdFilter = null;
        // "issetted" is not matched as a stored field. A String choice becomes an indicator in /
        // not in filter over ids the service computes for this node definition; if there are
        // several such filters, the last one wins.
        for (QFilter filter : filterList) {
            if ("issetted".equals(filter.getProperty())) {
                Object value = filter.getValue();
                if (value instanceof String) {
                    // "1" means set, so the returned ids are included; any other string excludes
                    // them.
                    String qcp = "1".equals(value) ? "in" : "not in";
                    Long nodeDefId = (Long) this.getView().getFormShowParameter().getCustomParam("flownode");
                    List<Long> ids = actEvalObjService.getIdsByIsSetted(activityId,flowId,lastNodeStatus,lastNodeId,lastIndex,nodeDefId);
                    actIdFilter = new QFilter("indicator", qcp, ids);
                }
            }
        }
        // The original issetted conditions are removed in every case, and only the rebuilt
        // indicator filter, if any, is added back.
        filterList.removeIf(f -> "issetted".equals(f.getProperty()));
        if (actIdFilter != null) {
            filterList.add(actIdFilter);
        }
    }

    /**
     * Marks the sequence, photo, name, number, organization and indicator-name columns as fixed.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> columns = args.getListColumns();
        List<String> fixedColumnList = Arrays.asList("fseq", HEADSCULPTURE, PERSON_NAME, PERSON_NUMBER,AFFILIATEADMINORG,INDCTR_NAME);
        fixedColumnList.forEach(column -> {
            if (columns != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }

    /**
     * Runs once per page, before the cells are formatted, and fetches evaluators for all row keys
     * in a single service call. An empty page keeps the previous map.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        DynamicObjectCollection pageData = evt.getPageData();
        if (!pageData.isEmpty()) {
            // These primary keys are the same ids that packageData later looks up through the
            // row's "id".
            Object[] ids = pageData.stream().map(DataEntityBase::getPkValue).toArray();
            Long nodeDefId = (Long) this.getView().getFormShowParameter().getCustomParam("flownode");
            ActEvalObjManageApplicationService actEvalObjService = new ActEvalObjManageApplicationService();
            evaluatorMap = actEvalObjService.getEvaluatorMap(nodeDefId, ids);
        }
    }

    /**
     * Fills three computed columns from evaluatorMap. The dynamic text column "evaluaties" and the
     * column "roleevalperson" show the evaluator text, and "issetted" shows 1 when that text is
     * non-blank, otherwise 0.
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        Object source = evt.getSource();
        DynamicObject rowData = evt.getRowData();
        String evalperson = evaluatorMap.get(rowData.getLong("id"));
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            if ("evaluaties".equals(columnDesc.getKey())) {
                evt.setFormatValue(evalperson);
            }
        } else if (source instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc) source;
            if ("issetted".equals(columnDesc.getKey())) {
                Integer isSet = StringUtils.isNotBlank(evalperson) ? 1 : 0;
                evt.setFormatValue(isSet);
            }
            if ("roleevalperson".equals(columnDesc.getKey())) {
                evt.setFormatValue(evalperson);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BosListUtil.setListBgColor(this.getView(), "#ffffff");
        BosListUtil.setGripMargin(this.getView());
    }

    /**
     * First checks the grandparent view for every operation. If that view is gone, or its page
     * cache holds a "datachange" flag, the operation is cancelled and a confirm with callback id
     * "closeView" asks the user to close and reopen.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        boolean nullView = this.getView().getParentView().getParentView() == null;
        boolean dataChange = this.getView().getParentView().getParentView() != null
                && StringUtils.isNotBlank(this.getView().getParentView().getParentView().getPageCache().get("datachange"));
        if (nullView || dataChange) {
            args.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。",
                    "SetEvaluatorCorssList_0", "opmc-epa-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
            return;
        }

        // seteval runs in two passes. With nothing cached under "evaluaties", the click is
        // cancelled and the modal opens. closedCallBack then caches the modal's result and
        // re-invokes seteval, which takes the else branch and runs.
        if ("seteval".equals(key)) {
            String evals = this.getView().getPageCache().get("evaluaties");
            if (StringUtils.isBlank(evals)) {
                //打开弹窗，进入设置评价人界面
                args.setCancel(true);
                // The modal opens only when every selected row still matches the cached
                // previous-node state; otherwise checkActObj has already shown the error.
                boolean flag = this.checkActObj();
                if (flag) {
                    Object nodeId = this.getView().getFormShowParameter().getCustomParam("flownode");
                    Object[] primaryKeyValues  = this.getSelectedRows().getPrimaryKeyValues();
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("epa_setevaluator_corss");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setStatus(OperationStatus.EDIT);
                    // count and evaluaties tell the modal how many rows it edits and which ones;
                    // flownode passes the node definition through.
                    showParameter.setCustomParam("count", this.getSelectedRows().size());
                    showParameter.setCustomParam("flownode", nodeId);
                    showParameter.setCustomParam("evaluaties", primaryKeyValues);
                    showParameter.setCloseCallBack(new CloseCallBack(this, "epa_setevaluator_corss"));
                    this.getView().showForm(showParameter);
                }
            } else {
                //进入后台服务
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("batchop_batchsize", "0");
                op.setOption(operateOption);
                this.getView().getPageCache().remove("evaluaties");
            }
        } else if("refresh".equals(key)){
            FormOperate source = (FormOperate)args.getSource();
            String systemInvoke = source.getOption().getVariableValue("systeminvoke","false");
            if(HRStringUtils.equals(systemInvoke,"true")){
                return;
            }
            args.setCancel(true);
            this.getView().getParentView().invokeOperation("refresh");
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * After any seteval the list refreshes itself. The refresh is marked with systeminvoke so
     * beforeDoOperation does not forward it to the parent.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("seteval".equals(operateKey)) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("systeminvoke","true");
            this.getView().invokeOperation("refresh",operateOption);
        }
    }

    /**
     * Continues only for a non-null return from the epa_setevaluator_corss modal. Its toString
     * form is cached under "evaluaties" and seteval is invoked again, so closing the modal with no
     * data changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if (returnData != null && "epa_setevaluator_corss".equals(actionId)) {
            this.getView().getPageCache().put("evaluaties", returnData.toString());
            this.getView().invokeOperation("seteval");
        }
    }

    /**
     * A Yes result to the "closeView" confirm closes the parent view and sends its actions; any
     * other result does nothing further.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes == result) {
                this.getView().getParentView().close();
                //需要发送刷新父页面指令
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }

    /**
     * Returns false and shows a single message, one line per stale row, when the activity has a
     * SET_INDICATOR pass node and some selected object is no longer at nodeindex - 1 with the
     * cached status. For example, with nodeindex 3 and cached status S, an object at index 2 with
     * status S passes and one at index 3 fails. When there is no such node, or no rows are found,
     * it returns true.
     */
    private boolean checkActObj(){
        Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        ActEvalObjManageApplicationService actEvalObjService = new ActEvalObjManageApplicationService();
        DynamicObject[] objects = actEvalObjService.queryActObjByCrossId(primaryKeyValues);
        Integer nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        String nodeStatus = this.getView().getPageCache().get("nodestatus");
        StringBuilder errorMessage = new StringBuilder();
        if(null != objects && objects.length >0){
            AssessActivityEntityService assessActivityEntityService = new AssessActivityEntityService();
            // The activity id is read from the first row only; setFilter limits the list to a
            // single activity.
            DynamicObject actEvaObj = objects[0].getDynamicObject("actevalobj");
            boolean isExistIndicatorNode = assessActivityEntityService.judgeIsExistSpecifiedActivity(actEvaObj.getLong("activity.id"), PassNodeConstants.SET_INDICATOR);
            for (DynamicObject dy : objects) {
                DynamicObject objDy = dy.getDynamicObject("actevalobj");
                int index = objDy.getInt("nodeindex");
                String status = objDy.getString("nodestatus");
                if(isExistIndicatorNode && !(index == nodeIndex-1 && StringUtils.equals(status,nodeStatus))){
                    // The newline separator puts each person on its own line in the message
                    // detail.
                    if(StringUtils.isNotBlank(errorMessage)){
                        errorMessage.append("\n");
                    }
                    errorMessage.append(ResManager.loadKDString("{0}（{1}）：“绩效评估>待启动”列表找不到该数据，请检查后再执行。",
                            "SetEvaluatorCorssList_1", "opmc-epa-formplugin",new Object[]{dy.getString("person.name"),dy.getString(PERSON_NUMBER)}));
                }
            }
        }
        if(StringUtils.isNotBlank(errorMessage)){
            String title = ResManager.loadKDString("存在不支持设置的数据，请关闭弹窗并刷新页面。",
                    "SetEvaluatorCorssList_2", "opmc-epa-formplugin");
            this.getView().showMessage(title,errorMessage.toString(), MessageTypes.Default);
            return false;
        }
        return true;
    }

    /**
     * Builds the same base condition as setFilter, without the issetted handling or the status
     * caching. The data provider uses it to scope the evaluator lookup.
     */
    private QFilter getDefaultFilter() {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        Object flowId = this.getView().getFormShowParameter().getCustomParam("flowDefId");
        Integer nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        int lastIndex = nodeIndex - 1;
        ActEvalObjManageApplicationService actEvalObjService = new ActEvalObjManageApplicationService();
        Long lastNodeId = actEvalObjService.getNodeIdByActIdAndIndex(activityId, lastIndex);
        String lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(lastNodeId).getStatus();
        QFilter qfilter = new QFilter("activity", "=", activityId)
                .and(ACTOBJ_DEFPROC, "=", Long.parseLong(flowId.toString()))
                .and(ACTOBJ_NODESTATUS, "=", lastNodeStatus)
                .and(ACTOBJ_ASSESSNODE, "=", lastNodeId)
                .and(ACTOBJ_NODEINDEX, "=", lastIndex);
        return qfilter;
    }

    /**
     * Replaces the data provider so that conditions on the evaluator column become conditions on
     * row id. nodeDefId is read once here and captured by the anonymous provider.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        Long nodeDefId = (Long) this.getView().getFormShowParameter().getCustomParam("flownode");
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public List<QFilter> getQFilters() {
                // A roleevalperson filter is removed at index i and i is stepped back so the next
                // element is not skipped. Replacement filters are appended at the end; because
                // their property is "id", they are passed over when the loop reaches them.
                List<QFilter> qFilterList = super.getQFilters();
                ActEvalObjManageApplicationService actEvalObjService = new ActEvalObjManageApplicationService();
                for (int i = 0; i < qFilterList.size(); i++) {
                    QFilter qFilter = qFilterList.get(i);
                    if (qFilter == null) {
                        continue;
                    }
                    String property = qFilter.getProperty();
                    //评价人过滤条件转换为按行ID过滤
                    if ("roleevalperson".equals(property)) {
                        // The service maps each evaluator name or number text to the ids of the
                        // rows carrying it within the default scope. It is queried once for each
                        // matching filter.
                        Map<String, Set<Long>> acrossIds = actEvalObjService.getAcrossIds(SetEvaluatorCorssList.this.getDefaultFilter(), nodeDefId);
                        qFilterList.remove(i);
                        i--;
                        // An operator not handled in the switch yields null, and the condition is
                        // then dropped.
                        QFilter acrossFilter = getPersonToAcrossFilter(qFilter, acrossIds);
                        if (acrossFilter != null) {
                            qFilterList.add(acrossFilter);
                        }
                    }
                }
                return qFilterList;
            }

            // Dispatches on the lowercased operator. Each helper tests the user's value against
            // the map keys in memory and returns an "id in" or "id not in" filter over the
            // matching rows.
            private QFilter getPersonToAcrossFilter(QFilter qFilter, Map<String, Set<Long>> nameOrNumberAcrossMap) {
                String cp = qFilter.getCP();
                cp = cp.toLowerCase();
                QFilter evalQFilter = null;
                switch (cp) {
                    case "like":
                        evalQFilter = like(qFilter, nameOrNumberAcrossMap);
                        break;
                    case "not like":
                        evalQFilter = notLike(qFilter, nameOrNumberAcrossMap);
                        break;
                    case "=":
                        evalQFilter = equalsValue(qFilter, nameOrNumberAcrossMap);
                        break;
                    case "!=":
                        evalQFilter = notEqualsValue(qFilter, nameOrNumberAcrossMap);
                        break;
                    case "in":
                        evalQFilter = inValues(qFilter, nameOrNumberAcrossMap);
                        break;
                    case "not in":
                        evalQFilter = notInValues(qFilter, nameOrNumberAcrossMap);
                        break;
                    case "is not null":
                        evalQFilter = notNullValue(nameOrNumberAcrossMap);
                        break;
                }
                return evalQFilter;
            }

            // The LikeHint flags record which wildcards the user's value had: both flags mean
            // contains, left only means endsWith, right only means startsWith. For example, value
            // "ab" with both flags matches keys "abc" and "xab". With neither flag, or with no
            // LikeHint, nothing matches and the result is "id in" an empty set.
            private QFilter like(QFilter qFilter, Map<String, Set<Long>> nameOrNumAcrossIdsMap) {
                QFilterHint qFilterHint = qFilter.getQFilterHint();
                Set<Long> queryAcrossIds = new HashSet<>(16);
                if ((Object) qFilterHint instanceof LikeHint) {
                    boolean hasLeftPercent = ((LikeHint) (Object) qFilterHint).isAppendLeftPercent();
                    boolean hasRightPercent = ((LikeHint) (Object) qFilterHint).isAppendRightPercent();
                    Object value = qFilter.getOriginValue();
                    if (value instanceof String) {
                        nameOrNumAcrossIdsMap.forEach((nameOrNum, acrossIds) -> {
                            if (hasLeftPercent && hasRightPercent) {
                                if (nameOrNum != null && nameOrNum.contains((String) value)) {
                                    queryAcrossIds.addAll(acrossIds);
                                }
                            } else if (hasLeftPercent && !hasRightPercent) {
                                if (nameOrNum != null && nameOrNum.endsWith((String) value)) {
                                    queryAcrossIds.addAll(acrossIds);
                                }
                            } else if (!hasLeftPercent && hasRightPercent) {
                                if (nameOrNum != null && nameOrNum.startsWith((String) value)) {
                                    queryAcrossIds.addAll(acrossIds);
                                }
                            }
                        });
                    }
                }
                return new QFilter("id", "in", queryAcrossIds);
            }

            // Excludes rows whose key contains the value anywhere, ignoring the wildcard flags. A
            // non-String value excludes nothing, so all rows pass.
            private QFilter notLike(QFilter qFilter, Map<String, Set<Long>> nameOrNumAcrossIdsMap) {
                Set<Long> queryAcrossIds = new HashSet<>(16);
                Object value = qFilter.getOriginValue();
                if (value instanceof String) {
                    nameOrNumAcrossIdsMap.forEach((nameOrNum, acrossIds) -> {
                        if (nameOrNum != null && nameOrNum.contains((String) value)) {
                            queryAcrossIds.addAll(acrossIds);
                        }
                    });
                }
                return new QFilter("id", "not in", queryAcrossIds);
            }

            // Exact match on the key. A QEmptyValue instead selects rows whose key is empty but
            // not null, and any other value type matches no row.
            private QFilter equalsValue(QFilter qFilter, Map<String, Set<Long>> nameOrNumAcrossIdsMap) {
                Set<Long> queryAcrossIds = new HashSet<>(16);
                Object value = qFilter.getOriginValue();
                if (value instanceof String) {
                    nameOrNumAcrossIdsMap.forEach((nameOrNum, acrossIds) -> {
                        if (nameOrNum != null && nameOrNum.equals(value)) {
                            queryAcrossIds.addAll(acrossIds);
                        }
                    });
                } else if (value instanceof QEmptyValue) {
                    nameOrNumAcrossIdsMap.forEach((nameOrNum, acrossIds) -> {
                        if (nameOrNum != null && HRStringUtils.isEmpty(nameOrNum)) {
                            queryAcrossIds.addAll(acrossIds);
                        }
                    });
                }
                return new QFilter("id", "in", queryAcrossIds);
            }

            // Excludes rows whose key equals the value; any other value type excludes nothing.
            private QFilter notEqualsValue(QFilter qFilter, Map<String, Set<Long>> nameOrNumAcrossIdsMap) {
                Set<Long> queryAcrossIds = new HashSet<>(16);
                Object value = qFilter.getOriginValue();
                if (value instanceof String) {
                    nameOrNumAcrossIdsMap.forEach((nameOrNum, acrossIds) -> {
                        if (nameOrNum != null && nameOrNum.equals(value)) {
                            queryAcrossIds.addAll(acrossIds);
                        }
                    });
                }
                return new QFilter("id", "not in", queryAcrossIds);
            }

            // Selects rows whose key is non-empty; row ids missing from the map are never
            // selected.
            private QFilter notNullValue(Map<String, Set<Long>> nameOrNumAcrossIdsMap) {
                Set<Long> queryAcrossIds = new HashSet<>(16);
                nameOrNumAcrossIdsMap.forEach((nameOrNum, acrossIds) -> {
                    if (nameOrNum != null && HRStringUtils.isNotEmpty(nameOrNum)) {
                        queryAcrossIds.addAll(acrossIds);
                    }
                });
                return new QFilter("id", "in", queryAcrossIds);
            }

            // Matches keys contained in the filter's list value. A non-list value gives "id in" an
            // empty set, which means no rows.
            private QFilter inValues(QFilter qFilter, Map<String, Set<Long>> nameOrNumAcrossIdsMap) {
                Set<Long> queryAcrossIds = new HashSet<>(16);
                Object value = qFilter.getOriginValue();
                if (value instanceof List) {
                    nameOrNumAcrossIdsMap.forEach((nameOrNum, acrossIds) -> {
                        if (nameOrNum != null && ((List) value).contains(nameOrNum)) {
                            queryAcrossIds.addAll(acrossIds);
                        }
                    });
                }
                return new QFilter("id", "in", queryAcrossIds);
            }

            // Uses the same matching as inValues but negated: rows whose key is in the list are
            // excluded, and a non-list value excludes none.
            private QFilter notInValues(QFilter qFilter, Map<String, Set<Long>> nameOrNumAcrossIdsMap) {
                Set<Long> queryAcrossIds = new HashSet<>(16);
                Object value = qFilter.getOriginValue();
                if (value instanceof List) {
                    nameOrNumAcrossIdsMap.forEach((nameOrNum, acrossIds) -> {
                        if (nameOrNum != null && ((List) value).contains(nameOrNum)) {
                            queryAcrossIds.addAll(acrossIds);
                        }
                    });
                }
                return new QFilter("id", "not in", queryAcrossIds);
            }
        });
    }
}
