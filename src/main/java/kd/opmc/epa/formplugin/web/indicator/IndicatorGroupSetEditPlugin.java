/*
 * Manages the card list of indicator groups for one assessment activity and embeds the selected
 * group's form beside it. beforeBindData loads the activity's groups into "indicatorgroupentry",
 * and afterBindData selects the first card. Each card click opens "epa_indicatorgroup" inside the
 * "indgroupflex" container, in view or edit status. The new and copy buttons open a modal or an F7
 * list, and closedCallBack appends the returned group and selects it. The page cache holds the
 * last clicked row, a change flag and the once-shown tip flag, and the app cache holds an
 * id-to-name map under the page id. Edit and delete run through beforeDoOperation, which reinvokes
 * them with "systeminvoke" set to "true".
 */
package kd.opmc.epa.formplugin.web.indicator;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.formplugin.web.activity.AssessActivityConfEdit;
import kd.opmc.epa.formplugin.web.activitymanage.targetformulate.FormulateBaseEdit;
import kd.opmc.epa.formplugin.web.utils.AssignIndicatorPageUtils;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * @description:指标分组设置
 */
public class IndicatorGroupSetEditPlugin extends FormulateBaseEdit implements RowClickEventListener {
    private static final Log LOG = LogFactory.getLog(AssessActivityConfEdit.class);
    // 缓存用户操作
    // 记录最后选中的编号
    private static final String LAST_SELECT_ROW = "lastSelectRow";
    // 记录最后选中的顺序号
    private static final String LAST_SELECT_RANK = "lastSelectRank";
    // 缓存用户操作:指标分组发生变化标志
    private static final String ASS_GROUP_CHANGE_TAG = "assGroupChangeTag";

    // 面板-未选中考核指标分组
    private static final String BLANK_LAP = "blanklap";
    // 面板-输入考核指标分组
    private static final String ENTRY_LAP = "entrylap";

    /**
     * Button keys are matched in click with contains, not equals. Because "newindicatorgroup"
     * contains "newind" and "copyindicatorgroup" contains "copyind", any key containing the short
     * form triggers the action. NEW_INDICATOR_GROUP and COPY_INDICATOR_GROUP also serve as
     * close-callback action ids in closedCallBack.
     */
    private static final String NEW_INDICATOR_GROUP = "newindicatorgroup";
    private static final String NEW_IND = "newind";
    private static final String COPY_INDICATOR_GROUP = "copyindicatorgroup";
    private static final String COPY_IND = "copyind";
    /**
     * Used only as the close-callback id of the edit modal opened from beforeDoOperation, and it
     * routes the result to updateIndicatorGroup.
     */
    private static final String EDIT_INDICATOR_GROUP = "editindicatorgroup";
    // 选中行标记
    private static final String IS_SELECT_ROW = "isselectrow";
    private static final String IS_SELECT_RANK = "isselectrank";

    private static final String EDIT = "edit";
    /**
     * Operation key intercepted in beforeDoOperation. closedCallBack invokes it again with
     * "systeminvoke" set to "true" after the edit modal returns, so the interception exits early
     * that second time.
     */
    private static final String DONOTHING_EDIT = "donothing_edit";

    private static final String DELETE = "delete";
    /**
     * Serves both as the operation key and as the confirm callback id, so confirmCallBack can
     * reinvoke the same operation once the user confirms.
     */
    private static final String DONOTHING_DELETE = "donothing_delete";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Card clicks on "indicatorgroupentry" are routed to entryRowClick. The four button keys
        // below are routed to click.
        super.registerListener(e);
        CardEntry assGroupEntry = this.getView().getControl("indicatorgroupentry");
        assGroupEntry.addRowClickListener(this);

        // 注册按钮事件
        this.addClickListeners(NEW_INDICATOR_GROUP, COPY_INDICATOR_GROUP, NEW_IND, COPY_IND);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The "activityid" custom parameter decides what is loaded. A null or 0 id loads nothing,
        // so the entry stays empty and afterBindData shows the blank panel. Groups are ordered by
        // "createtime", so the cards appear in creation order.
        super.beforeBindData(e);
        // 获取单据视图参数
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activityid");
        // 装载现有指标分组
        if (activityId != null && 0L != activityId) {
            IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
            String fields = "name,description,activity";
            DynamicObject[] indicatorGroups = indicatorGroupApplicationService.queryIndicatorGroups(fields,
                    new QFilter[] {new QFilter("activity", "=", activityId)}, "createtime");
            // Only the ids are kept, because the entry field "indicatorgroup" is filled by id in
            // addIndicatorGroup. That call also sets ASS_GROUP_CHANGE_TAG, even during this
            // initial load.
            List<Long> indicatorGroupsGroupIds = Arrays.stream(indicatorGroups).map(item -> {
                return item.getLong("id");
            }).collect(Collectors.toList());
            this.addIndicatorGroup(indicatorGroupsGroupIds);
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        // Row 0 is always requested here. On an empty entry the index is ignored and the blank
        // panel is shown instead.
        super.afterBindData(eventObject);
        // 选中指标分组录入面板中默认行（默认为第一行）
        this.selectIndGroupOf(0);
    }

    /**
     * 选中指标分组的第index行。
     *
     * @param index
     */
    private void selectIndGroupOf(int index) {
        // 选中指标分组录入面板中的第index行
        DynamicObjectCollection assGroupEntry = this.getModel().getEntryEntity("indicatorgroupentry");
        // The two branches are mutually exclusive panel states. With rows, the card at index is
        // selected, the input panel is shown, and the new and copy buttons become visible. With no
        // rows, the blank panel replaces them and the buttons are hidden. The caller must pass an
        // index within the entry's size when rows exist.
        if (!ObjectUtils.isEmpty(assGroupEntry)) {
            CardEntry assGroupCard = this.getControl("indicatorgroupentry");
            assGroupCard.selectCard(index);
            // 隐藏-未选中考核指标分组
            this.getView().setVisible(Boolean.FALSE, BLANK_LAP);
            // 显示-输入考核指标分组
            this.getView().setVisible(Boolean.TRUE, ENTRY_LAP, NEW_INDICATOR_GROUP, COPY_INDICATOR_GROUP);
        } else {
            // 显示-未选中考核指标分组
            this.getView().setVisible(Boolean.TRUE, BLANK_LAP);
            // 隐藏-输入考核指标分组
            this.getView().setVisible(Boolean.FALSE, ENTRY_LAP, NEW_INDICATOR_GROUP, COPY_INDICATOR_GROUP);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Nothing happens when the parent view's page cache from the base class is empty.
        // entryRowClick uses the same guard.
        if (ObjectUtils.isEmpty(super.getParentViewPageCache())) {
            return;
        }
        // The cast to Button holds because only the four button keys registered in
        // registerListener are routed here.
        Button source = (Button)evt.getSource();
        String opKey = source.getKey();

        String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();

        if (opKey.contains(NEW_INDICATOR_GROUP) || opKey.contains(NEW_IND)) {
            // 指标分组新增 - 打开指标分组新增界面
            Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activityid");
            this.showIndicatorGroup(null, OperationStatus.ADDNEW, NEW_INDICATOR_GROUP, activityId.toString(),
                ResManager.loadKDString("新增{0}", "IndicatorGroupSetEditPlugin_0", "opmc-epa-formplugin", new Object[] {groupName}));
        }

        if (opKey.contains(COPY_INDICATOR_GROUP) || opKey.contains(COPY_IND)) {
            // 指标分组复制 - 打开指标分组F7
            Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activityid");

            // The filter is on "activity.scheme", so the F7 lists the groups of every activity
            // under the same scheme as this one, including this activity itself.
            AssessActivityApplicationService service = new AssessActivityApplicationService();
            DynamicObject dynamicObject = service.queryOne(activityId);
            QFilter qFilter = new QFilter("activity.scheme", "=", dynamicObject.getLong("scheme.id"));
            ListShowParameter listShowParameter = this.openF7("epa_indicatorgroup", "bos_listf7");
            listShowParameter.getListFilterParameter().setFilter(qFilter);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, COPY_INDICATOR_GROUP));
            listShowParameter.setCaption(ResManager
                .loadKDString("复制其他{0}", "IndicatorGroupSetEditPlugin_1", "opmc-epa-formplugin", new Object[] {groupName}));
            this.getView().showForm(listShowParameter);

            // The same filter is queried again to build an id-to-name map, which is stored in the
            // "epa" app cache under this page id. After the F7 closes, closedCallBack uses it to
            // name selected groups that were deleted in the meantime, since the database can no
            // longer return their names.
            IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
            String fields = "name,description,activity";
            DynamicObject[] indicatorGroups = indicatorGroupApplicationService.queryIndicatorGroups(fields,
                    new QFilter[] {qFilter}, "activity.period");
            // The keys are the group id strings, which is the form closedCallBack compares against
            // when it looks up a name.
            Map<String, String> idNameMap = Arrays.stream(indicatorGroups).collect(Collectors.toMap(key -> {
                return key.getString("id");
            }, value -> {
                return value.getString("name");
            }));
            IHRAppCache cache = HRAppCache.get("epa");
            cache.put(this.getView().getPageId(), idNameMap);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        if (ObjectUtils.isEmpty(super.getParentViewPageCache())) {
            return;
        }

        Object source = evt.getSource();
        // Only clicks on the "indicatorgroupentry" card entry are handled, and other sources fall
        // through silently.
        if (source instanceof CardEntry && HRStringUtils.equals("indicatorgroupentry", ((CardEntry)source).getKey())) {
            int row = evt.getRow();
            // Clicking the row recorded as last selected returns at once, so the embedded form is
            // not reloaded. Deleting a row removes the record, so the next click always reloads.
            String lastSelectRowStr = this.getView().getPageCache().get(LAST_SELECT_ROW);
            if (!ObjectUtils.isEmpty(lastSelectRowStr)) {
                int lastSelectRow = Integer.parseInt(lastSelectRowStr);
                if (lastSelectRow == row) {
                    return;
                }
            }

            DynamicObjectCollection assGroupEntry = this.getModel().getEntryEntity("indicatorgroupentry");
            // 将所有行的选中状态全部取消该为未选中状态
            IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
            // Every row's "isselectrow" is reset. "isview" becomes true only for the clicked row
            // whose group isProcessOrDistrActevalObj reports as in use. For example, with three
            // rows and row 1 clicked and in use, "isview" ends as false, true, false.
            for (int i = 0; i < assGroupEntry.size(); i++) {
                this.getView().getModel().setValue(IS_SELECT_ROW, Boolean.FALSE, i);
                DynamicObject assGroup =
                        ((DynamicObject)assGroupEntry.get(i)).getDynamicObject("indicatorgroup");
                if (assGroup != null && row == i) {
                    if(indicatorGroupApplicationService.isProcessOrDistrActevalObj(assGroup
                            .getPkValue())){
                        // 如果指标分组被已经启动或者考核方案引用无法单据上设置"是视图状态"
                        this.getView().getModel().setValue("isview",Boolean.TRUE,i);
                    }else {
                        this.getView().getModel().setValue("isview",Boolean.FALSE,i);
                    }
                } else {
                    this.getView().getModel().setValue("isview",Boolean.FALSE,i);
                }
            }
            this.getView().getModel().setValue(IS_SELECT_ROW, Boolean.TRUE, row);

            IEntryOperate entryOperate = this.getModel();
            DynamicObject entryRowEntity = entryOperate.getEntryRowEntity("indicatorgroupentry", row);
            DynamicObject indicatorGroup = entryRowEntity.getDynamicObject("indicatorgroup");
            // The group is reloaded from the database to read its activity. A group without an
            // activity passes a null activityId to the embedded form.
            DynamicObject indicatorGroupFromDB = indicatorGroupApplicationService.queryIndicatorGroup(indicatorGroup.getPkValue());
            DynamicObject activity = indicatorGroupFromDB.getDynamicObject("activity");
            String activityId = null == activity ? null : activity.getString("id");
            // The "isview" value just written decides whether the group opens read-only (VIEW) or
            // editable (EDIT).
            this.showIndicatorGroupView(indicatorGroup.getPkValue(), activityId, entryRowEntity.getBoolean("isview"));
            // The model is marked unchanged so the flag writes above do not leave this form
            // flagged as modified.
            getModel().setDataChanged(false);
            // Recorded only after the form is shown. The EDIT_INDICATOR_GROUP callback later reads
            // this row to know which card to refresh.
            this.getView().getPageCache().put(LAST_SELECT_ROW, String.valueOf(row));
        }
    }

    /**
     * Builds an in-container show parameter targeting "indgroupflex". The status is VIEW when
     * isView is true and EDIT otherwise, and the activity id string, possibly null, is passed as
     * "activityid".
     */
    private void showIndicatorGroupView(Object pkId, String activityId, boolean isView) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("epa_indicatorgroup");
        showParameter.setPkId(pkId);

        if (isView) {
            showParameter.setStatus(OperationStatus.VIEW);
        }else {
            showParameter.setStatus(OperationStatus.EDIT);
        }

        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("indgroupflex");
        showParameter.setCustomParam("activityid", activityId);
        this.getView().showForm(showParameter);
    }

    /**
     * Returns a modal, single-select lookup list of billFormId shown in f7FormId, sized 960 by 580
     * pixels with no title. The caller still sets the filter, close callback and caption before
     * showing it.
     */
    private ListShowParameter openF7(String billFormId, String f7FormId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setBillFormId(billFormId);
        showParameter.setFormId(f7FormId);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);

        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        return showParameter;
    }

    /**
     * 新增考核指标分组
     *
     * @param indGroupIds
     * @return
     */
    private int[] addIndicatorGroup(List<Long> indGroupIds) {
        // Appends one entry row per id, with only the "indicatorgroup" field set, between
        // beginInit and endInit. Rows are always added at the end, which callers rely on when they
        // select size minus 1. The returned row indexes are not used by any caller here.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();

        // 模型赋值
        TableValueSetter vs = new TableValueSetter();
        vs.addField("indicatorgroup");
        for (Long indGroupId : indGroupIds) {
            vs.addRow(new Object[] {indGroupId});
        }
        int[] rows = model.batchCreateNewEntryRow("indicatorgroupentry", vs);
        this.getView().updateView("indicatorgroupentry");
        model.endInit();
        // 更新考核活动的指标分组修改标志
        this.getView().getPageCache().put(ASS_GROUP_CHANGE_TAG, "true");
        return rows;
    }

    /**
     * 打开指标分组新增界面
     *
     */
    private void showIndicatorGroup(Object pkId, OperationStatus operationStatus, String closeCallBack,
        String activityId, String caption) {
        // Opens "epa_indicatorgroup_base" as a modal. The new flow passes a null pkId with ADDNEW
        // and an activity id, while the edit flow passes the group's pk with EDIT and a null
        // activity id. The closeCallBack id decides which branch of closedCallBack handles the
        // result.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setPkId(pkId);
        showParameter.setFormId("epa_indicatorgroup_base");
        showParameter.setStatus(operationStatus);

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activityid", activityId);
        showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBack));
        // 设置标题
        showParameter.setCaption(caption);

        // 打开单据界面
        this.getView().showForm(showParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // On Cancel the method exits before the "closeView" branch. "isShowProcessTip" therefore
        // stays cached, and later operations are cancelled without showing the tip again.
        if (MessageBoxResult.Cancel == result) {
            return;
        }
        if (HRStringUtils.equals(callBackId, "closeView")) {
            // Clearing the flag lets the next operation show the tip again if the view is kept
            // open.
            this.getView().getPageCache().remove("isShowProcessTip");
            if (MessageBoxResult.Yes == result) {
                this.getView().close();
            }
            return;
        }
        // 系统调用删除
        if (HRStringUtils.equals(callBackId, DONOTHING_DELETE)
                && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            OperateOption delOp = OperateOption.create();
            delOp.setVariableValue("systeminvoke", "true");
            this.getView().invokeOperation(DONOTHING_DELETE, delOp);
        }
    }

    protected boolean checkGroupActivityPermission() {
        // Checks a fixed permission on "epa_activity". On failure it shows an error notification
        // and returns false, and the copy flow in closedCallBack then stops.
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0",
            "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。", "IndicatorGroupSetEditPlugin_2", "opmc-epa-formplugin"));
        }
        return isPass;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
        switch (actionId) {
            // The new-group modal returns the saved group's id as a Long, and any other return
            // data is ignored. The new row is appended and, being last, is selected at size minus
            // 1.
            case NEW_INDICATOR_GROUP:
                // 新增指标分组
                if (returnData instanceof Long) {
                    this.addIndicatorGroup(Collections.singletonList((Long)returnData));
                    IEntryOperate entryOperate = this.getModel();
                    DynamicObjectCollection entryEntity = entryOperate.getEntryEntity("indicatorgroupentry");
                    if (entryEntity.size() > 0) {
                        this.selectIndGroupOf(entryEntity.size() - 1);
                    }
                    this.getView().invokeOperation("donothing_new");
                }
                break;
            case COPY_INDICATOR_GROUP:
                // 复制其他指标分组
                IHRAppCache cache = HRAppCache.get("epa");
                if (returnData instanceof ListSelectedRowCollection) {
                    if (!checkGroupActivityPermission()) {
                        return;
                    }
                    ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection)returnData;
                    List<Object> ids = listSelectedRowCollection.stream().map(ListSelectedRow::getPrimaryKeyValue)
                        .collect(Collectors.toList());
                    // The names of groups already in this activity are passed to
                    // copyIndicatorGroup as the set of existing names.
                    Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activityid");
                    DynamicObject[] indicatorGroups = indicatorGroupApplicationService
                        .queryIndicatorGroups("name,description,activity", new QFilter[] {new QFilter("activity",
                            "=", activityId)}, "createtime");
                    Set<String> isExistNames =
                        Arrays.stream(indicatorGroups).map(item -> item.getString("name")).collect(Collectors.toSet());

                    // The selection is re-read from the database, and an empty result means every
                    // selected group was deleted after the F7 opened. Only the first group found
                    // is copied.
                    DynamicObject[] selectIndicatorGroups = indicatorGroupApplicationService.queryIndicatorGroups(ids);
                    if (HRArrayUtils.isEmpty(selectIndicatorGroups)) {
                        getView().showErrorNotification(ResManager.loadKDString("数据已被删除，复制失败。",
                            "IndicatorGroupSetEditPlugin_3", "opmc-epa-formplugin"));
                        return;
                    }
                    // item1 is the new group's id, and 0 marks a failed copy. item2 pairs a list
                    // of error rows with a list of messages, and the messages list is appended to
                    // below.
                    Tuple<Long, Tuple<List<Map<String, Object>>, List<String>>> tuple = indicatorGroupApplicationService
                        .copyIndicatorGroup(selectIndicatorGroups[0], isExistNames, activityId);
                    Tuple<List<Map<String, Object>>, List<String>> listTuple = tuple.item2;
                    List<String> msgList = listTuple.item2;
                    List<Map<String, Object>> errorList = listTuple.item1;
                    boolean copyResult = true;
                    if (HRObjectUtils.equals(tuple.item1, 0L)) {
                        copyResult = false;
                    } else {
                        List<Long> longs = Collections.singletonList(tuple.item1);
                        this.addIndicatorGroup(longs);
                        IEntryOperate entryOperate = this.getModel();
                        DynamicObjectCollection entryEntity = entryOperate.getEntryEntity("indicatorgroupentry");
                        if (entryEntity.size() > 0) {
                            this.selectIndGroupOf(entryEntity.size() - 1);
                        }
                    }
                    // When fewer groups were found than selected, each missing id is named from
                    // the cached map as “name”，. The trailing separator is then cut off with
                    // substring. For example, a single missing group "A" builds "“A”，", which
                    // becomes "“A”" in the message.
                    if (ids.size() > selectIndicatorGroups.length) {
                        List<String> collect = Arrays.stream(selectIndicatorGroups).map(item -> item.getString("id"))
                            .collect(Collectors.toList());
                        Map<String, String> idNameMap = (Map<String, String>)cache.get(this.getView().getPageId(), Map.class);
                        StringBuilder builder = new StringBuilder();
                        for (Object id : ids) {
                            String strId = id.toString();
                            if (!collect.contains(strId)) {
                                String name = idNameMap.get(strId);
                                builder.append("“").append(name).append("”").append("，");
                            }
                        }
                        if (builder.toString().length() > 0) {
                            msgList.add(ResManager.loadKDString("“{0}”已被删除，不支持复制。",
                                "IndicatorGroupSetEditPlugin_10", "opmc-epa-formplugin",
                                new Object[] {builder.toString().substring(0, builder.toString().length() - 1)}));
                        }
                    }
                    // With no messages a plain success or failure notification is shown. Otherwise
                    // the result dialog lists the messages and error rows under that title.
                    if (copyResult) {
                        String title = ResManager.loadKDString("复制成功。", "IndicatorGroupSetEditPlugin_5",
                            "opmc-epa-formplugin");
                        if (msgList == null || msgList.isEmpty()) {
                            this.getView().showSuccessNotification(title);
                        } else {
                            showCopyGroupResult(msgList, errorList, title);
                        }
                    } else {
                        String title = ResManager.loadKDString("复制失败。", "IndicatorGroupSetEditPlugin_6",
                            "opmc-epa-formplugin");
                        if (msgList == null || msgList.isEmpty()) {
                            this.getView().showErrorNotification(title);
                        } else {
                            showCopyGroupResult(msgList, errorList, title);
                        }
                    }
                    this.getView().invokeOperation("donothing_copy");
                }
                cache.remove(this.getView().getPageId());
                break;
            case EDIT_INDICATOR_GROUP:
                // A null return means the edit modal gave back no id, so the row is left
                // unchanged.
                if (returnData == null) {
                    return;
                }
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("systeminvoke", "true");
                // Invoked with "systeminvoke" set to "true", so the DONOTHING_EDIT branch of
                // beforeDoOperation returns without reopening the modal.
                this.getView().invokeOperation(DONOTHING_EDIT, operateOption);
                String lastSelectRowStr = this.getView().getPageCache().get(LAST_SELECT_ROW);
                // The row to refresh is the one recorded by the last entryRowClick.
                this.updateIndicatorGroup((Long)returnData, Integer.parseInt(lastSelectRowStr));
                break;
        }
    }

    private void showCopyGroupResult(List<String> msgList, List<Map<String, Object>> errorList, String title) {
        // The messages and error rows are passed to "epa_indicatorcopyresult" as JSON strings,
        // along with the title and the group name, and the form opens as a modal.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_indicatorcopyresult");
        formShowParameter.setCustomParam("title", title);
        formShowParameter.setCustomParam("msgs", JSON.toJSONString(msgList));
        formShowParameter.setCustomParam("errorReason", JSON.toJSONString(errorList));
        formShowParameter.setCustomParam("isgroup", Boolean.TRUE.toString());
        formShowParameter.setCustomParam("groupname", AssignIndicatorPageUtils.getIndicatorGroupMetaName());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setHasRight(true);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 更新指定行分组的明细
     *
     * @param indGroupId
     * @param row
     */
    private void updateIndicatorGroup(Long indGroupId, int row) {
        IEntryOperate entryOperate = this.getModel();
        DynamicObject entryRowEntity = entryOperate.getEntryRowEntity("indicatorgroupentry", row);

        IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
        // The group is re-queried and set on the row, so the card shows the saved values after the
        // edit. updateView then redraws the entry.
        DynamicObject indicatorGroup = indicatorGroupApplicationService.queryIndicatorGroup(indGroupId);

        entryRowEntity.set("indicatorgroup", indicatorGroup);
        this.getView().updateView("indicatorgroupentry");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String isShowProcessTip = this.getView().getPageCache().get("isShowProcessTip");
        // With no parent view, every operation is cancelled. The close-and-reopen confirm is shown
        // only while "isShowProcessTip" is not "true", so repeated operations do not stack
        // dialogs.
        if(this.getView().getParentView()==null){
            if(!HRStringUtils.equals(isShowProcessTip,"true")){
                this.getView().showConfirm(ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。", "IndicatorGroupSetEditPlugin_7", "opmc-epa-formplugin"),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener("closeView", this));
                this.getView().getPageCache().put("isShowProcessTip","true");
            }
            args.setCancel(true);
            return;
        }
        FormOperate source = (FormOperate)args.getSource();
        // Operations invoked from this plugin carry "systeminvoke" set to "true". User-triggered
        // ones fall back to the default "false".
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");

        IEntryOperate entryOperate = this.getModel();
        int entryCurrentRowIndex = entryOperate.getEntryCurrentRowIndex("indicatorgroupentry");
        DynamicObject entryRowEntity = entryOperate.getEntryRowEntity("indicatorgroupentry", entryCurrentRowIndex);
        // With no current row there is no group to act on, and the operation continues unhandled.
        if (entryRowEntity == null) {
            return;
        }
        DynamicObject indicatorGroup = entryRowEntity.getDynamicObject("indicatorgroup");
        String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();
        IndicatorGroupApplicationService indicatorGroupApplicationService = new IndicatorGroupApplicationService();
        switch (source.getOperateKey()) {
            case DONOTHING_EDIT:
                // 编辑
                if (HRStringUtils.equals(systemInvoke, "true")) {
                    return;
                }
                // User edits are refused when the group is already in process or distributed.
                // Otherwise the edit modal is opened and the real operation is cancelled, so the
                // change happens only through the modal and its EDIT_INDICATOR_GROUP callback.
                if (indicatorGroupApplicationService.isProcessOrDistrActevalObj(indicatorGroup.getPkValue())) {
                    this.getView()
                        .showErrorNotification(ResManager.loadKDString("存在制定对象引用了该“{0}”，并已启动或完成了指标制定，不支持编辑。",
                            "IndicatorGroupSetEditPlugin_11", "opmc-epa-formplugin", new Object[] {groupName}));
                    args.setCancel(true);
                    return;
                }
                this.showIndicatorGroup(indicatorGroup.getPkValue(), OperationStatus.EDIT, EDIT_INDICATOR_GROUP, null,
                    ResManager.loadKDString("编辑{0}", "IndicatorGroupSetEditPlugin_8", "opmc-epa-formplugin", new Object[] {groupName}));
                args.setCancel(true);
                break;
            case DONOTHING_DELETE:
                // On the first, user-triggered pass this shows the confirm and cancels. Only the
                // reinvoked pass continues past this point.
                if(delBeforeOp(args)){
                    return;
                }
                // A group referenced by any object cannot be deleted. This check is broader than
                // the in-process check used for edit.
                if (indicatorGroupApplicationService.isRefActevalObj(indicatorGroup.getPkValue())) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("“{0}”已经被制定对象引用，不支持删除。", "IndicatorGroupSetEditPlugin_12",
                            "opmc-epa-formplugin", new Object[] {groupName}));
                    args.setCancel(true);
                    return;
                }
                // 删除指标分组
                indicatorGroupApplicationService.deleteIndicatorGroup(indicatorGroup);
                // 更新指标分组
                this.getModel().deleteEntryRow("indicatorgroupentry", entryCurrentRowIndex);
                // 消除上次选中行的记录
                this.getView().getPageCache().remove(LAST_SELECT_ROW);
                // After removal the previous card is selected. Deleting row 2 of 3 selects row 1,
                // while deleting row 0 selects the new row 0, or the blank panel if no rows
                // remain.
                if (entryCurrentRowIndex > 0) {
                    // 选中指标分组录入面板中的第entryCurrentRowIndex - 1行。
                    this.selectIndGroupOf(entryCurrentRowIndex - 1);
                } else {
                    // 选中第0行
                    this.selectIndGroupOf(0);
                    // 获取指标分组编辑界面，将其数据变更状态修改为false后关闭。
                    String indicatorgroupeditpageid =
                        (String)this.getView().getPageCache().get("indicatorgroupeditpageid");
                    IFormView indicatorGroupEditView = this.getView().getView(indicatorgroupeditpageid);
                    indicatorGroupEditView.getModel().setDataChanged(false);
                    indicatorGroupEditView.close();
                    this.getView().sendFormAction(indicatorGroupEditView);
                }
                break;
        }
    }

    /**
     * Returns true after showing the delete confirm and cancelling the operation when it was
     * user-triggered. Returns false for the system-invoked pass so the delete proceeds.
     */
    private boolean delBeforeOp(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate)args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            String msg = ResManager.loadKDString("指标分组删除后将不支持恢复， 确定删除？", "IndicatorGroupSetEditPlugin_9", "opmc-epa-formplugin");
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(DONOTHING_DELETE, this));
            args.setCancel(true);
            return true;
        }
        return false;
    }

}
