/*
 * Shows the interview objects of one activity, flow and flow node that have joined, and lets a
 * user assign handlers to the selected rows. A user-started "sethandler" is checked for permission
 * and stale rows, then cancelled so that a modal picker opens instead. The picker's result is
 * checked in closedCallBack, which runs "sethandler" again with systeminvoke set to "true";
 * beforeDoOperation lets that run through, and afterDoOperation refreshes the list. For each page,
 * beforePackageData loads the handler text into handlerMap, and packageData reads it into the
 * evalpersonshow column. A custom data provider turns any evalpersonshow filter into an id filter
 * over role ids.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.hr.hbp.business.service.query.ksql.KsqlConfig;
import kd.hr.hbp.business.service.query.ksql.KsqlListDataProvider;
import kd.hr.hbp.business.servicehelper.EntityReleaseInfoService;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.utils.InterViewObjUtils;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.epa.formplugin.web.utils.InterviewSchemeSearchUtils;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;

/**
 * @Description 面谈活动>执行过程管理>设置处理人操作
 */
public class InterviewSetHandlerList extends QueryListPlugin {
    private static final Log LOG = LogFactory.getLog(InterviewSetHandlerList.class);
    /**
     * Maps row id to handler display text. beforePackageData replaces it for each page and
     * packageData reads it. It keeps its previous contents when the page is empty or all rows are
     * selected.
     */
    private Map<Long,String> handlerMap=new HashMap<>(16);
    /**面谈活动*/
    private static final String INT_ACTIVITY = "epa_interobj.interact";
    /**面谈流程*/
    private static final String DEFPROC = "epa_interobj.interflow";
    /**流程节点编码*/
    private static final String INDEX = "pbs_flowrunode.index";
    /**面谈状态*/
    private static final String INTER_STATUS = "epa_interobj.interstatus";
    /**表单标识-角色*/
    private static final String FORMULATOR = "formulator";

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        // The custom params come from the opener. activityId is cast straight to Long, and flowId
        // is parsed from its text, so a missing or non-numeric flowDefId throws here.
        Long activityId=(Long)this.getView().getFormShowParameter().getCustomParam("interact");
        Object flowId=this.getView().getFormShowParameter().getCustomParam("flowDefId");
        Object seq=this.getView().getFormShowParameter().getCustomParam("seq");

        // All four conditions must match: the same activity, joined status, the node index equal
        // to seq, and the same flow definition.
        QFilter filter = new QFilter(INT_ACTIVITY,"=",activityId)
                .and(INTER_STATUS,"=",InterStatusEnum.JOINED.getStatus())
                .and(INDEX,"=",seq)
                .and(DEFPROC,"=",Long.parseLong(flowId.toString()));
        evt.getQFilters().add(filter);

        // Sorts rows by interview object id so that paging gives the same order each time.
        evt.setOrderBy("epa_interobj.id");
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Sets a white list background and applies the grip and margin layout before the data
        // binds.
        BosListUtil.setListBgColor(this.getView(),"#ffffff");
        BosListUtil.setGripAndMargin(this.getView());
    }
    
    /**
     * 校核用户是否由授权处理批量面谈环节
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // When the user lacks permission, every operation on this list is cancelled, and no
        // message is shown from this method.
        boolean hasPermission = InterViewObjUtils.checkInterViewProcessPermission(this.getView());
        if(false==hasPermission) {
        	args.setCancel(true);
        	return;
        }
        // A missing grandparent view means the execution management page is no longer there. The
        // confirm box uses callback id "closeView", which confirmCallBack handles by closing the
        // page chain.
        if(this.getView().getParentView().getParentView()==null){
            args.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("“面谈活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。", "InterviewSetHandlerList_0", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("closeView",this));
            return;
        }
        AbstractOperate source = (AbstractOperate) args.getSource();
        // The option defaults to "false". Only closedCallBack sets it to "true", so the second run
        // of "sethandler" skips the picker branch below and goes on to the real operation.
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        String operateKey = source.getOperateKey();
        if ("sethandler".equals(operateKey) && !HRStringUtils.equals(systemInvoke, "true")) {
            // 校验数据是否变更
            if (this.validateDataChange()){
                args.setCancel(true);
                return;
            }
            //点击调出指定处理人选员页面
            FormShowParameter baseShowParameter = new FormShowParameter();
            baseShowParameter.setFormId("epa_setinterviewer");
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            baseShowParameter.setStatus(OperationStatus.EDIT);
            baseShowParameter.setCaption(ResManager.loadKDString("设置处理人", "InterviewSetHandlerList_1", "opmc-epa-formplugin", new Object[0]));
            // The picker receives the selected primary keys and their count. With three rows
            // selected, "count" is 3 and "evaluaties" holds the three keys.
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            baseShowParameter.setCustomParam("count",primaryKeyValues.length);
            baseShowParameter.setCustomParam("evaluaties",primaryKeyValues);
            // This action id is the one closedCallBack matches to recognise the picker's return.
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_setinterviewer"));
            this.getView().showForm(baseShowParameter);
            // The user-started operation is always cancelled here. The handler change only runs
            // after the picker returns data.
            args.setCancel(true);
        }
    }


    /**
     * Returns true and shows a tip when a selected key is missing from a fresh query. For example,
     * if rows 10 and 11 are selected and the query returns only id 10, row 11 counts as changed.
     * Keys are parsed from their text, so they must be numeric.
     */
    private boolean validateDataChange() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Long[] roleIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
                .map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        InterviewObjApplication interviewObjApplication = new InterviewObjApplication();
        DynamicObject[] ruRoleId = interviewObjApplication.queryFLowRuRoleById(roleIdList);
        // Collects the ids into a set, so the per-row lookup below is a contains check and
        // duplicate results do no harm.
        Set<Long> roleId = Arrays.stream(ruRoleId).map(row -> row.getLong("id")).collect(Collectors.toSet());
        for (Long id : roleIdList) {
            if (!roleId.contains(id)) {
                String msg = ResManager.loadKDString("页面数据已变更，请手动刷新页面后重新操作。",
                                "InterviewSetHandlerList_2", "opmc-epa-formplugin", new Object[0]);
                this.getView().showTipNotification(msg);
                return true;
            }
        }
        return false;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // After a successful "sethandler", the list refreshes so the handler column is queried
        // again with the new assignments.
        if (("sethandler").equals(key) && args.getOperationResult().isSuccess()) {
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object childMap = closedCallBackEvent.getReturnData();
        // An empty return means the picker closed without data. In that case nothing is checked
        // and no operation runs.
        if (HRObjectUtils.isEmpty(childMap)) {
            return;
        }
        if ("epa_setinterviewer".equals(actionId)) {
            // The return data is used as a map whose "handlers" entry is the list of chosen user
            // ids. That list is the only input to the validity check.
            Map<String,List<Long>> handlers = (Map)childMap;
            List<Long> userIds = handlers.get("handlers");
            ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
            List<FlowCommonResultBo> flowCommonResultBos = actEvalObjManageApplicationService.verifyUserIsValid(userIds);
            Iterator<FlowCommonResultBo> iterator = flowCommonResultBos.iterator();

            while(iterator.hasNext()) {
                FlowCommonResultBo flowCommonResultBo = iterator.next();
                // A result with code "-1" shows its message and stops at once. The handler
                // operation then never runs, even if other users were valid.
                if ("-1".equals(flowCommonResultBo.getCode())) {
                    this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                    return;
                }
            }

            OperateOption setHandler = OperateOption.create();
            // The whole return map, not just the user ids, is serialized to Base64. It is passed
            // as "return_str" for the operation to read.
            String returnStr = SerializationUtils.serializeToBase64(childMap);
            setHandler.setVariableValue("return_str", returnStr);
            // Marks this run as system-started, so beforeDoOperation lets it pass instead of
            // opening the picker again.
            setHandler.setVariableValue("systeminvoke", "true");
            setHandler.setVariableValue("OP_SOURCE", "epa_setinterviewer");
            this.getView().invokeOperation("sethandler", setHandler);
        }

    }
    

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        DynamicObjectCollection pageData = event.getPageData();
        boolean selectedAllRows = ((ListModel) event.getSource()).isSelectedAllRows();
        // Handler text is queried only for the ids on the current page, and only when the page has
        // rows and the list is not in select-all mode.
        if (!pageData.isEmpty() && !selectedAllRows) {
            List<Long> roleIds =
                    (List<Long>) pageData.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
            InterviewObjApplication interviewObjApplication = new InterviewObjApplication();
            handlerMap = interviewObjApplication.queryHandler(roleIds);
        }
    }

    /**
     * 查询设置处理人默认设置中所配置的角色
     */
    private List<Long> getDefaultList(){
        // Reads the same three custom params as setFilter, so the default roles come from the same
        // activity, node and flow as the listed rows. A null flowDefId throws on toString.
        Long activityId=(Long)this.getView().getFormShowParameter().getCustomParam("interact");
        Object flowId=this.getView().getFormShowParameter().getCustomParam("flowDefId");
        Object seq=this.getView().getFormShowParameter().getCustomParam("seq");
        InterviewObjApplication interviewObjApplication = new InterviewObjApplication();
        return interviewObjApplication.queryFormulatorByListDefaultFilter(activityId,seq,Long.parseLong(flowId.toString()));
    }
    
    /**
     * 优化epa_interobj.evalpersonshow筛选
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        // Without release info for "epa_interrolequery", no custom provider is set and the list
        // keeps its default data provider.
        DynamicObject entityReleaseInfo = EntityReleaseInfoService.getEntityReleaseInfoByName("epa_interrolequery");
        if (Objects.isNull(entityReleaseInfo)) {
            return;
        }
        String ksqlQueryType = entityReleaseInfo.getString("ksqlquerytype");
        boolean ksqlUseUnion = entityReleaseInfo.getBoolean("ksqluseunion");
        String queryType = "FULLSQL";
        // The IDQUERY setting picks the "PKSQL" query type; any other value, including null, keeps
        // "FULLSQL".
        if (HRStringUtils.equals(ksqlQueryType, "IDQUERY")) {
            queryType = "PKSQL";
        }
        // Falls back to a default KsqlConfig when setCustomKSqlConfig returns none.
        KsqlConfig ksqlConfig = setCustomKSqlConfig();
        if (ksqlConfig == null) {
            ksqlConfig = new KsqlConfig();
        }
        args.setListDataProvider(new KsqlListDataProvider(getView(), ksqlConfig, queryType, ksqlUseUnion, true) {
            @Override
            public List<QFilter> getQFilters() {
                List<QFilter> qFilterList = super.getQFilters();
                ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
                // Walks the filters by index because matching ones are removed while the loop
                // runs.
                for (int i = 0; i < qFilterList.size(); i++) {
                    QFilter qFilter = qFilterList.get(i);
                    if (qFilter == null) {
                        continue;
                    }
                    String property = qFilter.getProperty();
                    // 人员显示项处理
                    if ("evalpersonshow".equals(property)) {
                        // Queries the default roles and their name-or-number map each time a
                        // matching filter is found. The map key is a name or number, and the value
                        // is the set of role ids that carry it.
                        List<Long> roleList = getDefaultList();
                        Map<String, Set<Long>> nameOrNumRoleSetMap = actEvalObjManageApplicationService.queryNameOrNumRoleSetMap(roleList);
                        qFilterList.remove(i);
                        // Steps the index back because the removal shifted the next filter into
                        // slot i. The replacement is appended with property "id", so it is never
                        // matched again.
                        i--;
                        QFilter roleFilter = getPersonToRoleFilter(qFilter, nameOrNumRoleSetMap);
                        // A null result means the operator produced no restriction. In that case
                        // the evalpersonshow filter is simply dropped.
                        if (roleFilter != null) {
                            qFilterList.add(roleFilter);
                        }
                    }
                }
                return qFilterList;
            }
        });
    }

    /**
     * Turns a LIKE filter into an id "in" filter. The percent flags choose the test: both flags
     * use contains, left only uses endsWith, right only uses startsWith. For example, with value
     * "Li", the key "Lisa" matches when only the right flag is set. When no key matches, the set
     * is empty but an "in" filter is still returned.
     */
    private QFilter like(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap) {
        QFilterHint qFilterHint = qFilter.getQFilterHint();
        Set<Long> queryRoleIds = new HashSet<>(16);
        if (qFilterHint instanceof LikeHint) {
            boolean hasLeftPercent = ((LikeHint) qFilterHint).isAppendLeftPercent();
            boolean hasRightPercent = ((LikeHint) qFilterHint).isAppendRightPercent();
            Object value = qFilter.getOriginValue();
            if (value instanceof String) {
                nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                    if (hasLeftPercent && hasRightPercent) {
                        if (nameOrNum != null && nameOrNum.contains((String)value)) {
                            queryRoleIds.addAll(roleIds);
                        }
                    } else if (hasLeftPercent && !hasRightPercent) {
                        if (nameOrNum != null && nameOrNum.endsWith((String)value) ) {
                            queryRoleIds.addAll(roleIds);
                        }
                    } else if (!hasLeftPercent && hasRightPercent) {
                        if (nameOrNum != null && nameOrNum.startsWith((String)value)) {
                            queryRoleIds.addAll(roleIds);
                        }
                    }
                });
            }
        }
        return new QFilter("id", "in", queryRoleIds);
    }

    /**
     * Collects the roles whose key contains the value and excludes them with "not in". For
     * example, value "Li" with keys "Lisa" {1} and "Tom" {2} excludes role 1. When nothing
     * matches, it returns null, so no restriction is added.
     */
    private QFilter notLike(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap) {

        Set<Long> queryRoleIds = new HashSet<>(16);
        Object value = qFilter.getOriginValue();
        if (value instanceof String) {
            nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                // 不包含
                if (nameOrNum != null && nameOrNum.contains((String)value)) {
                    queryRoleIds.addAll(roleIds);
                }
            });
        }
        if (queryRoleIds.size() == 0) {
            return null;
        } else {
            return new QFilter("id", "not in", queryRoleIds);
        }
    }

    /**
     * A string value selects the roles whose key equals it exactly. An empty-value marker selects
     * the roles whose key is an empty string. Any other value leaves the id set empty.
     */
    private QFilter equalsValue(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap) {
        Set<Long> queryRoleIds = new HashSet<>(16);
        Object value = qFilter.getOriginValue();
        if (value instanceof String) {
            nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                if (nameOrNum != null && nameOrNum.equals(value)) {
                    queryRoleIds.addAll(roleIds);
                }
            });
        }  else if (value instanceof QEmptyValue) {
            nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                // 等于空值
                if (nameOrNum != null && HRStringUtils.isEmpty(nameOrNum)) {
                    queryRoleIds.addAll(roleIds);
                }
            });
        }
        return new QFilter("id", "in", queryRoleIds);
    }


    /**
     * Excludes the roles whose key equals the value. It returns null when no key matches, so no
     * filter is added in that case.
     */
    private QFilter notEqualsValue(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap) {

        Set<Long> queryRoleIds = new HashSet<>(16);
        Object value = qFilter.getOriginValue();
        if (value instanceof String) {
            nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                // 不等于
                if (nameOrNum != null && nameOrNum.equals(value)) {
                    queryRoleIds.addAll(roleIds);
                }
            });
        }
        if (queryRoleIds.size() == 0) {
            return null;
        } else {
            return new QFilter("id", "not in", queryRoleIds);
        }
    }

    /**
     * Keeps only the roles whose key is non-empty. Roles under a null or empty key are left out of
     * the "in" set.
     */
    private QFilter notNullValue(Map<String, Set<Long>> nameOrNumberRoleMap) {

        Set<Long> queryRoleIds = new HashSet<>(16);
        nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
            // 不为空值
            if (nameOrNum != null && HRStringUtils.isNotEmpty(nameOrNum)) {
                queryRoleIds.addAll(roleIds);
            }
        });

        return new QFilter("id", "in", queryRoleIds);
    }

    /**
     * Keeps the roles whose key appears in the filter's list value. A value that is not a List
     * gives an empty id set.
     */
    private QFilter inValues(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap) {
        Set<Long> queryRoleIds = new HashSet<>(16);
        Object value = qFilter.getOriginValue();
        if (value instanceof List) {
            nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                if (nameOrNum != null && ((List<String>) value).contains(nameOrNum)) {
                    queryRoleIds.addAll(roleIds);
                }
            });
        }
        return new QFilter("id", "in", queryRoleIds);
    }
    
    /**
     * Excludes the roles whose key appears in the list value. It returns null when no key matches,
     * so the result is never an empty "not in".
     */
    private QFilter notInValues(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap) {
        Set<Long> queryRoleIds = new HashSet<>(16);
        Object value = qFilter.getOriginValue();
        if (value instanceof List) {
            nameOrNumberRoleMap.forEach((nameOrNum, roleIds) -> {
                if (nameOrNum != null && ((List<String>) value).contains(nameOrNum)) {
                    queryRoleIds.addAll(roleIds);
                }
            });
        }
        if (queryRoleIds.size() == 0) {
            return null;
        } else {
            return new QFilter("id", "not in", queryRoleIds);
        }
    }
    /**
     * 优化epa_interobj.evalpersonshow列筛选
     */
    private QFilter getPersonToRoleFilter(QFilter qFilter, Map<String, Set<Long>> nameOrNumberRoleMap) {
        // The operator is lowercased before the switch, so "NOT LIKE" routes to notLike. An
        // operator not listed returns null, which drops the filter.
        String cp = qFilter.getCP();
        cp = cp.toLowerCase();
        QFilter roleQFilter = null;
        switch (cp) {
            case "like":
                roleQFilter = like(qFilter, nameOrNumberRoleMap);
                break;
            case "not like":
                roleQFilter = notLike(qFilter, nameOrNumberRoleMap);
                break;
            case "=":
                roleQFilter = equalsValue(qFilter, nameOrNumberRoleMap);
                break;
            case "!=":
                roleQFilter = notEqualsValue(qFilter, nameOrNumberRoleMap);
                break;
            case "in":
                roleQFilter = inValues(qFilter, nameOrNumberRoleMap);
                break;
            case "not in":
                roleQFilter = notInValues(qFilter, nameOrNumberRoleMap);
                break;
            case "is not null":
                roleQFilter = notNullValue(nameOrNumberRoleMap);
                break;
            default:
        }
       return roleQFilter;
    }
    
    
    /**
     * 处理人显示项（epa_interobj.evalpersonshow）
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        Object source = evt.getSource();
        if (source instanceof ColumnDesc) {
            ColumnDesc columnDesc = (ColumnDesc) source;
            // Fills the evalpersonshow cell from handlerMap by row id. A row with no entry in the
            // map shows as null.
            if ("evalpersonshow".equals(columnDesc.getKey())) {
                DynamicObject rowData = evt.getRowData();
                String evalPersonShow = handlerMap.get(rowData.getLong("id"));
                evt.setFormatValue(evalPersonShow);
            }
        }
    }
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Freezes the sequence, head picture, performance file name and bill number columns. Each
        // column is fixed only if it exists in this list.
        List<String> fixedColumnList = Arrays.asList("fseq", "epa_interobj.person.headsculpture",
                "epa_interobj.perffile.name", "epa_interobj.perffile.billno");
        fixedColumnList.forEach(column -> {
            if (args.getListColumn(column) != null)
                args.getListColumn(column).setFixed(true);
        });
    }

    /**
     * 处理F7搜索框取数逻辑
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // 通用参数过滤类
        InterviewSchemeSearchUtils.filterF7Select(this.getView(), args);
        super.filterContainerBeforeF7Select(args);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the "closeView" confirm raised in beforeDoOperation is handled here.
        if(HRStringUtils.equals(callBackId,"closeView")){
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes == result) {
                // Closes this view and then its parent. The form actions are sent through the
                // parent view so that its close takes effect.
                getView().close();
                getView().getParentView().close();
                getView().sendFormAction(this.getView().getParentView());
            }
        }

    }
}
