/*
 * Drives the participant list of one assessment scheme, shown inside a parent scheme page. Every
 * query, lookup and drop-down is narrowed by the "schemeId" custom parameter, read from this view
 * for list filtering and from the parent view for filter choices. When the grandparent page id
 * contains "epa_schememanagement", the current user's manager record for the scheme limits the
 * rows shown, the groups offered and which operations may go ahead. Operations are vetted in
 * beforeItemClick and beforeDoOperation and then carried out in afterDoOperation, which opens
 * modal forms or F7 pickers on the parent view. closedCallBack writes the cycle returned by a
 * child form back to the selected rows.
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssignManagerApplicationService;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.epa.formplugin.web.utils.SchemeStatusValidateUtils;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;
import kd.opmc.pbs.business.external.hrcs.impl.HRCSTipServiceImpl;

/**
 * 参与人员管理列表插件
 */
public class AssessObjectJoinInList extends HRDataBaseList {
    /**
     * Operation keys matched in beforeDoOperation and afterDoOperation; afterDoOperation also
     * compares against the literal "changegroup", which is the same value as CHANGE_GROUP.
     */
    private static final String CHANGE_GROUP = "changegroup";
    private static final String MODIFY_CYCLE = "modifycycle";
    private static final String REMOVE_RES_PERSON = "removeresperson";
    /**
     * Filter field keys for the object scope reached through the assessment group; the name and id
     * forms get the same scheme-bound id filter.
     */
    private static final String OBJECTSCOPE_NAME = "assgroup.objectscope.name";
    private static final String OBJECTSCOPE_ID = "assgroup.objectscope.id";

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent evt) {
        super.filterContainerBeforeF7Select(evt);
        String fieldName = evt.getFieldName();
        List<QFilter> qFilters = evt.getQfilters();
        Object schemeId = this.getView().getParentView().getFormShowParameter().getCustomParams().get("schemeId");
        if (!"assgroup.name".equals(fieldName) && !"assgroup.id".equals(fieldName)) {
            if (OBJECTSCOPE_NAME.equals(fieldName) || OBJECTSCOPE_ID.equals(fieldName)) {
                ObjectScopeApplicationService OBJECT_SCOPE = new ObjectScopeApplicationService();
                DynamicObject[] assObjs = OBJECT_SCOPE.queryListBySchemeId((Long) schemeId);
                List<Object> ids = Arrays.stream(assObjs).map(DataEntityBase::getPkValue).collect(Collectors.toList());
                // When the scheme has no object scopes, ids is empty and the "in" filter is built
                // from an empty list.
                qFilters.add(new QFilter("id", "in", ids));
            }
        } else {
            AssessGroupApplicationService ASSESS_GROUP_APPLICATION_SERVICE = new AssessGroupApplicationService();
            DynamicObject[] groups = ASSESS_GROUP_APPLICATION_SERVICE.queryListBySchemeId((Long) schemeId);
            List<Object> ids = Arrays.stream(groups).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qFilters.add(new QFilter("id", "in", ids));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<ComboItem> groupCombos = this.buildGroupComboItems();
        List<ComboItem> assObjCombos = this.buildAssessObjectComboItems();

        // Each column is cast, so every entry in the scheme filter list must be a
        // SchemeFilterColumn or a ClassCastException is thrown.
        List<SchemeFilterColumn> schemeFilterCols = args.getSchemeFilterColumns().stream().map(filterFilterCol -> (SchemeFilterColumn) filterFilterCol).collect(Collectors.toList());
        for (SchemeFilterColumn schemeFilterColumn : schemeFilterCols) {
            String fieldName = schemeFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "assgroup.name")) {
                schemeFilterColumn.setComboItems(groupCombos);
            } else if (HRStringUtils.equals(fieldName, OBJECTSCOPE_NAME)) {
                schemeFilterColumn.setComboItems(assObjCombos);
            }
        }

        List<CommonFilterColumn> commonFilterCols = args.getCommonFilterColumns().stream().map(commonFilterCol -> (CommonFilterColumn) commonFilterCol).collect(Collectors.toList());
        for (CommonFilterColumn commonFilterColumn : commonFilterCols) {
            String fieldName = commonFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "assgroup.name")) {
                commonFilterColumn.setComboItems(groupCombos);
            } else if (HRStringUtils.equals(fieldName, OBJECTSCOPE_NAME)) {
                commonFilterColumn.setComboItems(assObjCombos);
            }
        }
    }

    /**
     * Turns each object scope of the parent's scheme into a combo item whose id and value are the
     * primary key as text and whose caption is the scope name; null entries are skipped. Example:
     * a scope with key 1001 and name A gives id "1001", value "1001" and caption A.
     */
    private List<ComboItem> buildAssessObjectComboItems() {
        List<ComboItem> combos = new ArrayList<>(10);
        Object schemeId = this.getView().getParentView().getFormShowParameter().getCustomParams().get("schemeId");

        ObjectScopeApplicationService OBJECT_SCOPE = new ObjectScopeApplicationService();
        DynamicObject[] assObjs = OBJECT_SCOPE.queryListBySchemeId((Long) schemeId);

        for (DynamicObject assObj : assObjs) {
            if (assObj == null) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(assObj.getPkValue()));
            item.setCaption(new LocaleString(assObj.getString("name")));
            item.setValue(String.valueOf(assObj.getPkValue()));
            combos.add(item);
        }
        return combos;
    }

    /**
     * Works like buildAssessObjectComboItems but over the scheme's assessment groups, so the group
     * filter values are group primary keys as text.
     */
    private List<ComboItem> buildGroupComboItems() {
        List<ComboItem> combos = new ArrayList<>(10);
        Object schemeId = this.getView().getParentView().getFormShowParameter().getCustomParams().get("schemeId");

        AssessGroupApplicationService ASSESS_GROUP_APPLICATION_SERVICE = new AssessGroupApplicationService();
        DynamicObject[] groups = ASSESS_GROUP_APPLICATION_SERVICE.queryListBySchemeId((Long) schemeId);

        for (DynamicObject group : groups) {
            if (group == null) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(group.getPkValue()));
            item.setCaption(new LocaleString(group.getString("name")));
            item.setValue(String.valueOf(group.getPkValue()));
            combos.add(item);
        }
        return combos;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Map<String, Object> childMap = (Map) closedCallBackEvent.getReturnData();
        if (HRObjectUtils.isEmpty(childMap)) {
            return;
        }
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        AssessObjectApplicationService ASSESS_OBJECT = new AssessObjectApplicationService();
        // The selected keys are used to load the full records that are changed and saved.
        DynamicObject[] assessObjectData = ASSESS_OBJECT.loadDynamicObjectArrayByIds(primaryKeyValues);
        for (DynamicObject assessObjectDatum : assessObjectData) {
            assessObjectDatum.set("startcycle", childMap.get("startTime"));
            assessObjectDatum.set("endcycle", childMap.get("endTime"));
        }
        ASSESS_OBJECT.save(assessObjectData);
        IListView listView = (IListView) this.getView();
        listView.showSuccessNotification(ResManager.loadKDString("修改参与考核周期成功", "AssessObjectJoinInList_0", "opmc-epa-formplugin"));
        listView.refresh();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        BillList billList = (BillList) this.getView().getControl("billlistap");
        List<String> fixedColumnList = Arrays.asList("fseq", "person.headsculpture", "person.name");
        List<Map<String, Object>> listColumn = billList.getListFieldsControlColumns();
        List<Map<String, Object>> listFixedColumn = new ArrayList<>(10);
        for (Map<String, Object> map : listColumn) {
            String fieldKey = (String) map.get("listFieldKey");
            if (fixedColumnList.contains(fieldKey)) {
                map.replace("fixed", true);
            }
            listFixedColumn.add(map);
        }
        billList.setListFieldsControlColumns(listFixedColumn);
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        List<QFilter> qFilters = evt.getQFilters();

        // The scheme id is read from this view's own show parameter here, while the filter
        // drop-downs read it from the parent view.
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        QFilter qFilter = new QFilter("scheme", "=", schemeId);

        // 查询普通列表的过滤条件
        qFilters.add(qFilter);
        // 设置列表按钮权限数据过滤条件
        this.setDataFilter(qFilters);

        List<QFilter> dataFilters;
        // A copy is made so the scope and scheme filters added below do not change the event's own
        // data-permission list.
        if (evt.getDataPermQFilters() == null) {
            dataFilters = new ArrayList<>(10);
        } else {
            dataFilters = new ArrayList<>(evt.getDataPermQFilters());
        }
        // The main-org filter is added only when one is present.
        if (!ObjectUtils.isEmpty(evt.getMainOrgQFilter())) {
            dataFilters.add(evt.getMainOrgQFilter());
        }

        dataFilters.add(qFilter);
        // 设置列表按钮权限数据过滤条件
        this.setDataFilter(dataFilters);
        AssessObjectApplicationService ASSESS_OBJECT = new AssessObjectApplicationService();
        // The count is taken over dataFilters, which carries the data-permission and main-org
        // filters as well as the scheme filter and manager scope.
        int joinNum = ASSESS_OBJECT.countJoinObj(dataFilters);

        // With no parent view there is no label to update, so the method stops after counting.
        if (this.getView().getParentView() == null) {
            return;
        }
        Label joinNumLab = (Label) this.getView().getParentView().getControl("joinnumlab");
        joinNumLab.setText(String.valueOf(joinNum));
        // The label belongs to the parent view, so the parent's pending actions are sent to the
        // client explicitly.
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * Appends manager-scope filters to the given list, but only when the grandparent page id
     * contains "epa_schememanagement". In that mode it also writes a page-cache marker and hides
     * "addap". With a manager record, rows are limited to its admin orgs unless "isorgcheck" is
     * true, and to its groups unless "isgroupcheck" is true. With no record nothing is appended.
     * setFilter calls this twice, so each of its two lists gets its own scope filters.
     */
    private void setDataFilter(List<QFilter> qFilters) {
        String pageId = this.getParentPageId();
        if (StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
            this.getView().getPageCache().put("epa_schememanagement", "epa_schememanagement");
            this.getView().setVisible(Boolean.FALSE, new String[]{"addap"});
            DynamicObject manager = this.getManagerData();
            if (!ObjectUtils.isEmpty(manager)) {

                boolean orgCheck = manager.getBoolean("isorgcheck");
                // 存在管理者范围
                if (!orgCheck) {
                    DynamicObjectCollection orgs = manager.getDynamicObjectCollection("org");
                    // Ids are taken from each entry's "fbasedataid_id" field; an empty collection
                    // gives an "in" filter over an empty list.
                    List<Long> orgIds = orgs.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
                    QFilter filter = new QFilter("perfile.affiliateadminorg", "in", orgIds);
                    qFilters.add(filter);
                }

                boolean groupCheck = manager.getBoolean("isgroupcheck");
                // 存在管理者范围
                if (!groupCheck) {
                    DynamicObjectCollection groups = manager.getDynamicObjectCollection("assessgroup");
                    List<Long> groupIds = groups.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
                    QFilter filter = new QFilter("assgroup", "in", groupIds);
                    qFilters.add(filter);
                }
            }
        }
    }

    /**
     * Returns the page id of the parent's parent view, which decides scheme-management mode. It
     * returns an empty string when either level is missing, and that turns off every manager check
     * in this class.
     */
    private String getParentPageId() {
        if (this.getView() != null && this.getView().getParentView() != null && this.getView().getParentView().getParentView() != null) {
            return this.getView().getParentView().getParentView().getPageId();
        }
        return "";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operationKey = afterDoOperationEventArgs.getOperateKey();
        boolean notSelected;
        notSelected = CollectionUtils.isEmpty(this.getSelectedRows());


        boolean returnOpKey = "changegroup".equals(operationKey) || MODIFY_CYCLE.equals(operationKey);
        // The switch is skipped only when no row is selected and the key is changegroup or
        // modifycycle. Example: modifycycle with no selection gives true for both flags, so
        // nothing happens; "add" with no selection has returnOpKey false and still opens its form.
        if (!notSelected || !returnOpKey) {
            switch (operationKey) {
                case "add":
                    this.showJoinInPage();
                    break;
                case MODIFY_CYCLE:
                    this.modifyCycle();
                    break;
                case "setresperson":
                    IFormView parentView = this.getView().getParentView();
                    BasedataEdit resPersonF7 = (BasedataEdit) parentView.getControl("respersonf7");
                    // The F7 value is cleared before the click so the picker opens with no earlier
                    // choice.
                    parentView.getModel().setValue("respersonf7", null);
                    resPersonF7.click();
                    this.getView().sendFormAction(parentView);
                    break;
                case REMOVE_RES_PERSON:
                    this.getView().invokeOperation("refresh");
                    break;
                case "delete":
                    OperateOption operateOption = OperateOption.create();
                    // The parent's refreshobjnum operation receives this list's bill form id
                    // through the "refreshView" option.
                    operateOption.setVariableValue("refreshView", ((IListView) this.getView()).getBillFormId());
                    this.getView().getParentView().invokeOperation("refreshobjnum", operateOption);
                    this.getView().sendFormAction(this.getView().getParentView());
                    break;
                default:
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();


        if (!this.checkItemPermission()) {
            this.getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请刷新页面后重试。", "AssessObjectJoinInList_1", "opmc-epa-formplugin"));
            args.setCancel(true);
        }
        SchemeStatusValidateUtils.checkSchemeStatusValidate(args,this.getView());
        switch (operateKey) {
            case CHANGE_GROUP:
            case MODIFY_CYCLE:
            case "delete":
            case "setresperson":
                boolean result = this.checkPermission();
                if (!result) {
                    this.getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请刷新页面后重试。", "AssessObjectJoinInList_1", "opmc-epa-formplugin"));
                    args.setCancel(true);
                }
                break;
            default:
        }

        switch (operateKey) {
            case CHANGE_GROUP:
                // A changegroup started by the system, with option "systeminvoke" set to "true",
                // runs unchanged; one started by the user opens the group picker instead and is
                // cancelled.
                String systemInvoke = op.getOption().getVariableValue("systeminvoke", "false");
                if (!HRStringUtils.equals(systemInvoke, "true") && !args.isCancel()) {
                    Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
                    AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = new AssessSchemeApplicationService();
                    DynamicObject schemeDyn = ASSESS_SCHEME_APPLICATION_SERVICE.queryOneById(schemeId);
                    if (schemeDyn != null) {
                        String schStatus = schemeDyn.getString("schstatus");
                        // When the scheme's "schstatus" is "20" the method returns at once, so
                        // this branch opens no picker and does not cancel the operation.
                        if (schStatus.equals("20")) {
                            return;
                        }
                    }
                    // The group change itself is made through the picker on the parent view, so
                    // the operation is cancelled once the picker is open.
                    this.changeGroup();
                    args.setCancel(true);
                }
            default:
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (!this.checkItemPermission()) {
            this.getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请刷新页面后重试。", "AssessObjectJoinInList_1", "opmc-epa-formplugin"));
            evt.setCancel(true);
        }
        if ("delete".equals(evt.getOperationKey())) {
            boolean result = this.checkPermission();
            if (!result) {
                this.getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请刷新页面后重试。", "AssessObjectJoinInList_1", "opmc-epa-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Tells whether every selected row lies within the user's manager scope. Outside
     * scheme-management mode, or with no manager record, it returns true; in that mode an empty
     * selection returns false. Each row's admin org id and group id must be in the manager's org
     * list unless isorgcheck is true, and in its group list unless isgroupcheck is true. Example:
     * manager orgs [1, 2] and rows with orgs [1, 3] give false.
     */
    private boolean checkPermission() {
        String pageId = this.getParentPageId();
        if (StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
            ListSelectedRowCollection col = this.getSelectedRows();
            if (CollectionUtils.isEmpty(col)) {
                return false;
            }
            // Primary keys are cast to Long, so the list's key type must be Long.
            List<Long> ids = col.stream().map(obj -> (Long) obj.getPrimaryKeyValue()).collect(Collectors.toList());
            AssessObjectApplicationService ASSESS_OBJECT = new AssessObjectApplicationService();
            DynamicObject[] dys = ASSESS_OBJECT.queryListByIds(ids);
            List<Long> chooseOrgIds = new ArrayList<>(10);
            List<Long> chooseGroupIds = new ArrayList<>(10);
            for (DynamicObject dy : dys) {
                chooseOrgIds.add(dy.getLong("perfile.affiliateadminorg.id"));
                chooseGroupIds.add(dy.getLong("assgroup.id"));
            }
            DynamicObject manager = this.getManagerData();
            if (!ObjectUtils.isEmpty(manager)) {
                boolean orgPermiss = true;
                boolean groupPermiss = true;
                boolean orgCheck = manager.getBoolean("isorgcheck");
                // 存在管理者范围
                if (!orgCheck) {
                    DynamicObjectCollection orgs = manager.getDynamicObjectCollection("org");
                    List<Long> orgIds = orgs.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
                    orgPermiss = orgIds.containsAll(chooseOrgIds);
                }

                boolean groupCheck = manager.getBoolean("isgroupcheck");
                // 存在管理者范围
                if (!groupCheck) {
                    DynamicObjectCollection groups = manager.getDynamicObjectCollection("assessgroup");
                    List<Long> groupIds = groups.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
                    groupPermiss = groupIds.containsAll(chooseGroupIds);
                }
                return orgPermiss && groupPermiss;
            }
        }
        return true;
    }

    /**
     * Opens the cycle-change form modally in add-new mode, passing the scheme id and the admin org
     * ids and group ids of the selected rows, one entry per row so repeats remain. On close,
     * closedCallBack writes the returned start and end values to the selected rows.
     */
    private void modifyCycle() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<Long> ids = selectedRows.stream().map(obj -> (Long) obj.getPrimaryKeyValue()).collect(Collectors.toList());
        AssessObjectApplicationService ASSESS_OBJECT = new AssessObjectApplicationService();
        DynamicObject[] dys = ASSESS_OBJECT.queryListByIds(ids);
        List<Long> chooseOrgIds = new ArrayList<>(10);
        List<Long> chooseGroupIds = new ArrayList<>(10);
        for (DynamicObject dy : dys) {
            chooseOrgIds.add(dy.getLong("perfile.affiliateadminorg.id"));
            chooseGroupIds.add(dy.getLong("assgroup.id"));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_assessobject_modify");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.setCustomParam("orgIds", chooseOrgIds);
        showParameter.setCustomParam("groupIds", chooseGroupIds);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessobject_modify"));
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the parent view's "groupf7" picker limited to groups of the current scheme and, when
     * the manager restricts groups, to those group ids. The picker lives on the parent view, so
     * the parent's actions are sent to the client explicitly.
     */
    private void changeGroup() {
        IFormView parentView = this.getView().getParentView();
        BasedataEdit control = (BasedataEdit) parentView.getControl("groupf7");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long schemeId = (Long) formShowParameter.getCustomParam("schemeId");

        List<QFilter> list = new ArrayList<>(10);
        list.add(new QFilter("scheme", "=", schemeId));
        List<Long> groupIds = this.getGroupIds();
        // A null result from getGroupIds means no group restriction, and only the scheme filter is
        // set.
        if (!ObjectUtils.isEmpty(groupIds)) {
            list.add(new QFilter("id", "in", groupIds));
        }
        control.setQFilters(list);
        control.click();
        this.getView().sendFormAction(parentView);
    }

    /**
     * Returns the manager's group ids in scheme-management mode when the user has a manager record
     * whose "isgroupcheck" is false; in every other case returns null.
     */
    private List<Long> getGroupIds() {
        String pageId = this.getParentPageId();
        if (StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
            DynamicObject manager = this.getManagerData();
            if (!ObjectUtils.isEmpty(manager)) {
                boolean groupCheck = manager.getBoolean("isgroupcheck");
                // 存在管理者范围
                if (!groupCheck) {
                    DynamicObjectCollection groups = manager.getDynamicObjectCollection("assessgroup");
                    List<Long> groupIds = groups.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
                    return groupIds;
                }
            }
        }
        return null;
    }

    /**
     * Opens the join-in form modally in add-new mode with the scheme id and "pageType" set to
     * "joinIn"; its close callback also goes to closedCallBack.
     */
    private void showJoinInPage() {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("epa_assessobject_joinin");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.setCustomParam("pageType", "joinIn");
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessobject_joinin"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BosListUtil.setGripMargin(this.getView());
    }

    /**
     * In scheme-management mode with a manager record, grants item permission only when the
     * record's "manageitems" string contains "1"; in every other case returns true.
     */
    private boolean checkItemPermission() {
        String pageId = this.getParentPageId();
        if (StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
            DynamicObject manager = this.getManagerData();
            if (!ObjectUtils.isEmpty(manager)) {
                String manageitems = manager.getString("manageitems");
                return manageitems.contains("1");
            }
        }
        return true;
    }

    /**
     * Looks up the manager record for this view's scheme id and the current user. Each permission
     * check calls it, so a single operation in beforeDoOperation can run this query more than
     * once.
     */
    private DynamicObject getManagerData() {
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        long sysUserId = RequestContext.get().getCurrUserId();
        AssignManagerApplicationService ASSIGN_MANAGER_APPLICATION_SERVICE = new AssignManagerApplicationService();
        return ASSIGN_MANAGER_APPLICATION_SERVICE.queryBySchmeIdAndUserId(schemeId, sysUserId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initTips();
    }

    /**
     * Fetches tip texts for the "resperson" field of "epa_assessobject" using the current data
     * entity and shows the first one as a text tip on the "baritemap1" control. When no tip comes
     * back, the control's metadata is still updated, with empty tip text.
     */
    private void initTips() {
        String tipsStr = "";
        DynamicObject dy = this.getModel().getDataEntity();
        IHRCSTipService IHRCS_TIP_SERVICE = new HRCSTipServiceImpl();
        List<String> tipsStrList = IHRCS_TIP_SERVICE.getTips("epa_assessobject", "resperson", dy);
        if (!ObjectUtils.isEmpty(tipsStrList)) {
            tipsStr = tipsStrList.get(0);
        }
        Map<String, Object> props = new HashMap<>(16);
        Tips tips = new Tips();
        tips.setType("text");
        tips.setContent(new LocaleString(tipsStr));
        props.put("tips", tips);
        this.getView().updateControlMetadata("baritemap1", props);
    }
}
