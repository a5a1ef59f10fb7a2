/*
 * Runs a target-formulation progress page that shows one activity's formulation flows in a
 * drop-down and the chosen flow's nodes as cards. beforeBindData loads the flows and marks the
 * default one from the activity's performance workflow. It then caches each flow's node ids as
 * JSON in the page cache, fills the drop-down and builds the cards; afterBindData selects the last
 * node that has evaluated objects. Card clicks alternate between invoking "refresh" and opening
 * two embedded lists for the node, with a flag in this page's cache deciding which. The selected
 * flow and card row live in the parent page's cache so afterDoOperation can restore them after a
 * refresh, and every handler that needs that cache stops and asks to close the page when there is
 * no parent view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;

/**
 * 指标制定-执行过程页面插件
 * 
 */
public class TargetFormulateProcessPlugin extends HRDynamicFormBasePlugin implements RowClickEventListener {
    // 流程的节点数据汇总
    private static final String FLOW_NODE_MAP = "flowNodeMap";
    //考核负责人标签、tab
    private static final String FORMULATOR_LAB = "formulatorlab";
    private static final String FORMULATOR_TAB = "formulatortab";
    //被考核人标签、tab
    private static final String EVAL_OBJ_LAB = "evalobjlab";
    private static final String EVAL_OBJ_TAB = "evalobjtab";

    // 考核负责人页面ID缓存键
    private static final String FORMULATOR_PAGE_ID = "FORMULATOR_PAGE_ID";
    // 被考核人页面ID缓存键
    private static final String EVAL_OBJ_ID = "EVAL_OBJ_ID";
    
    /**
     * Flag kept in this page's cache: when it is "true", the next card click opens the node's
     * lists and removes the flag; otherwise the click invokes "refresh" and sets it.
     */
    public static final String ENTRY_ROW_REFRESH = "entryRowRefresh";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // 节点卡片
        CardEntry nodeEntry = this.getView().getControl("entryentity");
        // Card row clicks go to entryRowClick, and clicks on the two labels go to click, which
        // switches tabs.
        nodeEntry.addRowClickListener(this);

        // tab,考核负责人，被考核人
        this.addClickListeners(FORMULATOR_LAB, EVAL_OBJ_LAB);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);

        // 取消页面数据变化弹框
        this.getModel().setDataChanged(Boolean.FALSE);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        // 获取方案id
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // 取到制定的任务实例列表
        ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
        // Keys are flow primary keys and values are counts; the keys drive the flow query, and the
        // counts become the "(n)" suffix of each drop-down caption.
        Map<Object, Long> flowMap = actEvalObjManageService.queryFormulateMonitorFlowsMap(activityId);
        DynamicObject[] flows = actEvalObjManageService.queryFlowByPkValue(flowMap.keySet());

        AssessActivityApplicationService activityApplicationService = new AssessActivityApplicationService();
        DynamicObject perfWorkFlow = activityApplicationService.queryPerfWorkFlow(activityId);
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");

        // Maps each workflow entry's flowvid to its isdefaultflow flag; Collectors.toMap throws
        // IllegalStateException if two entries share a flowvid.
        Map<Long, Boolean> temMap = flowEntry.stream()
                .collect(Collectors.toMap(itemL -> itemL.getLong("flowvid"), itemB -> itemB.getBoolean("isdefaultflow")));

        // Flows without a matching workflow entry keep the isdefault value they were loaded with.
        // The three calls below must stay in order: addNodeCard reads both the node map cached by
        // initFlowNodeMap and the flowcombo value set by buildComboItem.
        Arrays.stream(flows).forEach(item -> {
            if (temMap.containsKey(item.getLong("id"))) {
                item.set("isdefault", temMap.get(item.getLong("id")));
            }
        });

        // 处理流程-节点信息
        this.initFlowNodeMap(flows);

        // 创建下拉框选择项
        this.buildComboItem(flowMap, flows);

        // 动态创建卡片实体显示
        this.addNodeCard();

    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);

        // 选中最后一个已定节点
        this.selectLastNode();
    }

    /**
     * Selects the last card whose objnum is above zero, or the first card when none has any; for
     * example, counts [2, 0, 5, 0] select row 2. Nothing is selected when there are no cards.
     */
    private void selectLastNode() {
        DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("entryentity");
        if (nodeEntry.size() > 0) {
            int lastNodeRow = 0;
            for (int i = 0; i < nodeEntry.size(); i++) {
                int objNum = nodeEntry.get(i).getInt("objnum");
                if (objNum > 0) {
                    lastNodeRow = i;
                }
            }
            CardEntry card = this.getControl("entryentity");
            card.selectCard(lastNodeRow);
        }
    }

    /**
     * Returns the parent page's cache, which holds currentSelectFlow and lastSelectRow across
     * refreshes. Without a parent view it asks the user to close the page through the "closeView"
     * callback handled in confirmCallBack, and returns null so every caller stops.
     */
    private IPageCache getParentViewPageCache() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            this.getView().showConfirm(ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。", "TargetFormulateProcessPlugin_0", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
            return null;
        }
        return parentView.getPageCache();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        
        // 切换流程
        if (HRStringUtils.equals(name, "flowcombo")) {
            // The drop-down holds the flow primary key as a string, which is also the key format
            // of the cached node map.
            String flowId = (String) this.getModel().getValue("flowcombo");
            IPageCache parentViewPageCache = this.getParentViewPageCache();
            if (null == parentViewPageCache) {
                return;
            }
            parentViewPageCache.put("currentSelectFlow", flowId);
            // 清除父页面中,上次选中的卡片
            parentViewPageCache.remove("lastSelectRow");

            // The old flow's cards are deleted and rebuilt for the new flow, and then the last
            // node with evaluated objects is selected.
            this.addNodeCard();
            
            this.selectLastNode();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        String callBackId = event.getCallBackId();
        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = event.getResult();
            // Only a Yes result closes the page; any other answer leaves it open.
            if (MessageBoxResult.Yes == result) {
                this.getView().close();
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // 切换流程节点
        Object source = evt.getSource();
        // Only clicks on the node card entry are handled.
        if (source instanceof CardEntry && HRStringUtils.equals("entryentity", ((CardEntry) source).getKey())) {
            int row = evt.getRow();
            DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("entryentity");

            IPageCache parentViewPageCache = this.getParentViewPageCache();
            if (parentViewPageCache == null || ObjectUtils.isEmpty(nodeEntry)) {
                return;
            }
            
            // Reads lastSelectRow from the parent page's cache; when it equals the clicked row, the
            // click is ignored.
            String lastSelectRowStr = parentViewPageCache.get("lastSelectRow");
            if (!ObjectUtils.isEmpty(lastSelectRowStr)) {
                int lastSelectRow = Integer.parseInt(lastSelectRowStr);
                if (lastSelectRow == row) {
                    return;
                }
            }
            
            // 选中卡片
            for (int i = 0; i < nodeEntry.size(); i++) {
                // Sets isselected to true on the clicked card and false on all others, so exactly
                // one card is marked.
                this.getView().getModel().setValue("isselected", row == i, i);
            }

            // 缓存选中行
            parentViewPageCache.put("lastSelectRow", String.valueOf(row));

            this.getView().getModel().setValue("isselected", Boolean.TRUE, row);

            // Clicks alternate on this flag. With it set, the lists for the clicked node are shown
            // and the flag is removed. Without it, the page is refreshed (afterDoOperation
            // restores the flow and cached row) and the flag is set, so the next click opens the
            // lists.
            String entryRowRefresh = this.getView().getPageCache().get(ENTRY_ROW_REFRESH);
            if (!HRStringUtils.isEmpty(entryRowRefresh) && "true".equals(entryRowRefresh)) {
                DynamicObject nodeDy = nodeEntry.get(row).getDynamicObject("flownode");
                Object pkValue = nodeEntry.get(row).getDynamicObject("flownode").getPkValue();
                this.showRightList(pkValue, nodeDy);
                this.getView().getPageCache().remove(ENTRY_ROW_REFRESH);
            } else {
                this.getView().invokeOperation("refresh");
                this.getView().getPageCache().put(ENTRY_ROW_REFRESH, "true");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        IPageCache parentViewPageCache = this.getParentViewPageCache();
        if (null == parentViewPageCache) {
            return;
        }

        // Each label recolours itself and the other label before activating its tab, so only the
        // active label shows the theme-colour border.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (HRStringUtils.equals(key, FORMULATOR_LAB)) {
            this.getView().updateControlMetadata(FORMULATOR_LAB, getStyleMap(FORMULATOR_LAB, true));
            this.getView().updateControlMetadata(EVAL_OBJ_LAB, getStyleMap(EVAL_OBJ_LAB, false));
            Tab tab = (Tab) this.getControl("tabap");
            tab.activeTab(FORMULATOR_TAB);
        } else if (HRStringUtils.equals(key, EVAL_OBJ_LAB)) {
            this.getView().updateControlMetadata(EVAL_OBJ_LAB, getStyleMap(EVAL_OBJ_LAB, true));
            this.getView().updateControlMetadata(FORMULATOR_LAB, getStyleMap(FORMULATOR_LAB, false));
            Tab tab = (Tab) this.getControl("tabap");
            tab.activeTab(EVAL_OBJ_TAB);
        }
    }

    /**
     * Builds a label's style metadata: "fc" is the font colour, and "s" → "b" holds the right,
     * left, top and bottom borders. These use the theme colour when selected and a grey 1px line
     * otherwise.
     */
    private Map<String, Object> getStyleMap(String lab, boolean isSelect) {
        Map<String, Object> personStyleMap = new HashMap<String, Object>();
        personStyleMap.put("fc", isSelect ? "themeColor" : "");
        Map<String, Object> personStyle = new HashMap<String, Object>();
        Map<String, Object> personBorder = new HashMap<String, Object>();
        personBorder.put("r", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
        personBorder.put("l", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
        personBorder.put("t", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
        personBorder.put("b", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
        personStyle.put("b", personBorder);
        personStyleMap.put("s", personStyle);
        return personStyleMap;
    }

    /**
     * 动态显示考核负责人和被考核人
     * 
     * @param flowNodeId
     * @param nodeDy
     */
    private void showRightList(Object flowNodeId, DynamicObject nodeDy) {
        // 考核负责人
        this.showPersonList(nodeDy, "epa_formulatedetailview", "formulatorap", flowNodeId);
        // 监控对象
        this.showPersonList(nodeDy, "epa_formulatepersonview", "evalobjap", flowNodeId);
    }

    /**
     * 动态显示考核负责人和被考核人
     * 
     * @param formId
     * @param container
     */
    private void showPersonList(DynamicObject nodeDy, String formId, String container, Object flowNodeId) {
        // The drop-down value must be a numeric string; Long.parseLong throws
        // NumberFormatException otherwise, including on null.
        Long evalFlowId = Long.parseLong((String) this.getModel().getValue("flowcombo"));
        // 方案id
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // 打开列表
        ListShowParameter parameter = new ListShowParameter();
        // bill list page
        parameter.setFormId("bos_list");
        // The generic "bos_list" form shows the list of formId inside the given container, so each
        // call fills one of the two tab panels.
        parameter.setBillFormId(formId);
        // 要显示的容器
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(container);
        // 选中的节点名称
        parameter.setCaption(nodeDy.getString("nodename"));
        // 节点的顺序号
        parameter.setCustomParam("nodeseq", nodeDy.getInt("entryseq"));
        // 方案id
        parameter.setCustomParam("activity", activityId);
        // 评估流程id
        parameter.setCustomParam("formulateflow", evalFlowId);
        // 节点id
        parameter.setCustomParam("flownode", flowNodeId);
        // 对象范围
        parameter.setCustomParam("objectscope", this.getView().getFormShowParameter().getCustomParam("objectscope"));
        // The new page's id is kept in this page's cache under a key chosen by formId; any other
        // formId is shown without being recorded.
        String pageId = parameter.getPageId();
        if ("epa_formulatedetailview".equals(formId)) {
            this.getPageCache().put(FORMULATOR_PAGE_ID, pageId);
        } else if ("epa_formulatepersonview".equals(formId)) {
            this.getPageCache().put(EVAL_OBJ_ID, pageId);
        }
        this.getView().showForm(parameter);
    }

    /**
     * Builds a map from flow id to ordered node ids for every flow, using the process named by the
     * first row of the flow's entryentity; a flow with no rows fails at get(0). Because the map is
     * cached as JSON, its Long keys are read back as strings in dealWithSetter.
     */
    private void initFlowNodeMap(DynamicObject[] flows) {
        Map<Long, List<Long>> flowNodeMap = Arrays.stream(flows).collect(
            Collectors.toMap(flow -> flow.getLong("id"), flow -> 
                {
                    Long flowProcId = flow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
                    ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
                    DynamicObject flowProc = actEvalObjManageService.queryFlowProcPkValue(flowProcId);
                    return flowProc.getDynamicObjectCollection("nodeentry").stream().map(dy -> dy.getLong("id"))
                    .collect(Collectors.toList());
                }));
        // 缓存节点信息
        this.getView().getPageCache().put(FLOW_NODE_MAP, SerializationUtils.toJsonString(flowNodeMap));
    }

    /**
     * Puts the default flow first, then the non-default flows in query order. Each item uses the
     * flow primary key as id and value, with "name（count）" as caption; for example, flow A with 3
     * objects reads "A（3）". A flow missing from flowMap shows "null" as its count.
     */
    private void buildComboItem(Map<Object, Long> flowMap, DynamicObject[] flows) {
        // Only the first flow marked default is added; any other flow marked default matches
        // neither filter and is left out.
        DynamicObject defaultFlow = Arrays.stream(flows).filter((dy) -> dy.getBoolean("isdefault")).findFirst().orElse(null);
        List<ComboItem> combos = new ArrayList<>(10);

        if (defaultFlow != null) {
            String name = defaultFlow.getString("name");
            Long count = flowMap.get(defaultFlow.getPkValue());
            String value = name + "（" + count + "）";
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(defaultFlow.getPkValue()));
            item.setCaption(new LocaleString(value));
            item.setValue(String.valueOf(defaultFlow.getPkValue()));
            combos.add(item);
        }

        Arrays.stream(flows).filter((dy) -> !dy.getBoolean("isdefault")).forEach(dy -> {
            String name = dy.getString("name");
            Long count = flowMap.get(dy.getPkValue());
            String value = name + "（" + count + "）";
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(dy.getPkValue()));
            item.setCaption(new LocaleString(value));
            item.setValue(String.valueOf(dy.getPkValue()));
            combos.add(item);
        });

        ComboEdit comboEdit = this.getControl("flowcombo");
        comboEdit.setComboItems(combos);
        
        // With items, the first one becomes the selected flow; with none, the user is asked to
        // close the page through the "closeView" callback.
        if (!ObjectUtils.isEmpty(combos)) {
            this.getModel().setValue("flowcombo", combos.get(0).getId());
        } else {
            this.getView().showConfirm(ResManager.loadKDString("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。", "TargetFormulateProcessPlugin_0", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
        }

        // The value is set once more, to the first item's id or to 0 when the list is empty;
        // dealWithSetter then reads it as "0".
        this.getModel().setValue("flowcombo", HRCollUtil.isNotEmpty(combos) ? combos.get(0).getId() : 0L);
    }



    /**
     * Clears the parent cache keys this page writes, so a later page opened from the same parent
     * restores no stale flow or row.
     */
    @Override
    public void pageRelease(EventObject e) {
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            parentView.getPageCache().remove("lastSelectRow");
            parentView.getPageCache().remove("currentSelectFlow");
        }
    }

    /**
     * Rebuilds the cards for the flow currently in flowcombo. Rows are deleted and recreated in
     * one batch between beginInit and endInit, and updateView then sends the new entry to the
     * client.
     */
    private void addNodeCard() {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        
        TableValueSetter setter = new TableValueSetter();
        this.dealWithSetter(setter);
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", setter);
        
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * The field order here fixes the column order of each addRow array below.
     */
    private void dealWithSetter(TableValueSetter setter) {
        int seq = 1;
        setter.addField("flownode", new Object[0]);
        setter.addField("nodeseq", new Object[0]);
        setter.addField("nodeposition", new Object[0]);
        setter.addField("isselected", new Object[0]);
        setter.addField("objnum", new Object[0]);
        //拿到当前选中的流程
        String flowId = String.valueOf(this.getModel().getValue("flowcombo"));

        // 取到流程的节点信息，展示到卡片上
        String flowNodeMapStr = this.getView().getPageCache().get(FLOW_NODE_MAP);
        // JSON keys come back as strings, so the node list is looked up by the drop-down's string
        // value.
        Map<String, List<Long>> flowNodeMap = (Map<String, List<Long>>)SerializationUtils.fromJsonString(flowNodeMapStr, Map.class);
        List<Long> nodeIds = flowNodeMap.get(flowId);
        // 方案id
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // 被考核人数
        ActEvalObjManageApplicationService actEvalObjManageService = new ActEvalObjManageApplicationService();
        // Evaluated objects of the flow, grouped by node id; each group's size becomes the objnum
        // shown on a card and used by selectLastNode.
        Map<Long, List<DynamicObject>> objGroupByNodeMap = actEvalObjManageService.queryFormulateEvaObjByFlow(Long.parseLong(flowId), activityId);
        // When the flow has no cached nodes, no rows are added, so addNodeCard leaves the entry
        // empty.
        if (ObjectUtils.isEmpty(nodeIds)) {
            return;
        }
        
        for (Long nodeId : nodeIds) {
            String position = null;
            // The first node is "top" and the last is "bottom"; middle nodes get null, and a
            // single node is only "top". For example, nodes [11, 12, 13] give rows (11, 1, top,
            // true, n), (12, 2, null, false, n) and (13, 3, bottom, false, n).
            if (seq == 1) {
                position = "top";
            } else {
                if (nodeIds.indexOf(nodeId) == (nodeIds.size() - 1)) {
                    position = "bottom";
                }
            }
            // A node with no evaluated objects counts as 0.
            int objNum = objGroupByNodeMap.get(nodeId) == null ? 0 : objGroupByNodeMap.get(nodeId).size();
            // Only the first card starts with isselected set to true.
            setter.addRow(new Object[] {nodeId, seq, position, seq == 1, objNum});
            seq++;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        
        // After a refresh, reapplies the flow and card row stored in the parent cache. The flow
        // stays cached, while the row is removed once it is restored.
        if(HRStringUtils.equals(args.getOperateKey(), "refresh")){
            IPageCache parentViewPageCache = this.getParentViewPageCache();
            if (parentViewPageCache == null) {
                return;
            }
            String selectFlow = parentViewPageCache.get("currentSelectFlow");
            String selectRow = parentViewPageCache.get("lastSelectRow");
            // 恢复上一次选中的流程
            if (!ObjectUtils.isEmpty(selectFlow)) {
                this.getModel().setValue("flowcombo", selectFlow);
            }
            
            // 恢复上一次选中的卡片，并清除父页面中的缓存
            if (ObjectUtils.isEmpty(selectRow)) {
                return;
            }
            CardEntry card = this.getControl("entryentity");
            // The cached row is the string written by entryRowClick; removing it afterwards means
            // it is restored only once.
            card.selectCard(Integer.parseInt(selectRow));
            parentViewPageCache.remove("lastSelectRow");
        }
    }

}
