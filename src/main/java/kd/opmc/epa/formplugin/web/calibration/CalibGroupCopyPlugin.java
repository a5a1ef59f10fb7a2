/*
 * Copies one calibration group into several new groups. Each grid row names a new group and picks
 * a handler for each workflow node. When the target group is bound or changed, its workflow nodes
 * are loaded and sorted by sequence. Each node is given a column (dealuser1, dealuser2, and so on)
 * headed by the node's name, and the map from column key to node id is stored as JSON in the page
 * cache. The copygroup operation turns each row into a copy entry using that cached map, asks the
 * application service to create the groups, tells the parent to refresh its tree and closes the
 * page. The target group picker shows only groups of the activity passed in, and the row count is
 * capped.
 */
package kd.opmc.epa.formplugin.web.calibration;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupCopyBo;
import kd.opmc.epa.business.domain.calibration.entity.CalibGroupCopyEntryBO;
import kd.opmc.pbs.business.model.CalibrationFlowBo;
import kd.opmc.pbs.business.model.CalibrationFlowNodeBo;

/**
 * 校准组复制
 *
 */
public class CalibGroupCopyPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {
    private final static Log LOG = LogFactory.getLog(CalibGroupCopyPlugin.class);
    /**
     * 处理人列所匹配的元数据字段的标识正则表达式，正则内容为：以dealuser开头之后跟1至多位数字组成的字符串
     */
    public static final String PATTERN_DEALUSER_KEY = "dealuser[0-9]+";
    /**
     * 缓存类变量：节点id和处理人元数据字段标识所组成的JSON Map的缓存key
     */
    public static final String CACHEKEY_KEY_NODEIDMAPJSON = "CACHEKEY_KEY_NODEIDMAPJSON";
    /**
     * 目标分组
     */
    public static final String TARGETGROUP = "targetgroup";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit targroupEdit = getControl(TARGETGROUP);
        // Registering makes beforeF7Select run when the target group picker opens, which is where
        // the activity filter is added.
        targroupEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String calibGroupId = (String) this.getView().getFormShowParameter().getCustomParam("calibGroupId");
        // Pre-selects the target group only for a real id; blank, "root" and "0" leave the field
        // empty. Long.parseLong throws on any other non-numeric text.
        if (!HRStringUtils.isBlank(calibGroupId) && !"root".equals(calibGroupId) && !"0".equals(calibGroupId)) {
            getView().getModel().setValue(TARGETGROUP, Long.parseLong(calibGroupId));
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 处理人列根据当前校准组对应的校准流程节点锁定可见性。
        doDealUserColVisibale();
    }

    /**
     * Shows exactly as many handler columns as the target group's workflow has non-null nodes and
     * hides the rest. For example, three nodes make dealuser1 to dealuser3 visible, each headed
     * with its node name plus the "处理人" label, and dealuser4 and above are hidden. With no target
     * group, or a workflow without nodes, all handler columns are hidden.
     */
    private void doDealUserColVisibale() {
        DynamicObject calibGroup = getModel().getDataEntity(true).getDynamicObject(TARGETGROUP);
        if(calibGroup == null){
            setAllDealUserColVisible(false);
        }else{
            // Shows every handler column first; the branches below then hide either all of them or
            // those left over.
            setAllDealUserColVisible(true);
            // 拿到流程数据
            long workFlowId = calibGroup.getLong("workflow");
            String groupNum = calibGroup.getString("number");
            List<Long> flowIds = new ArrayList<>(10);
            flowIds.add(workFlowId);
            CalibGroupApplicationService calibGroupApplicationService = new CalibGroupApplicationService();
            // The returned map is keyed by group number, so the lookups below use the target
            // group's "number", not its workflow id.
            Map<String, CalibrationFlowBo> calibrationFlowMap = calibGroupApplicationService.getCalibrationFlows(flowIds);
            if(calibrationFlowMap == null || calibrationFlowMap.isEmpty() || calibrationFlowMap.get(groupNum) == null || calibrationFlowMap.get(groupNum).getNodeList() == null || calibrationFlowMap.get(groupNum).getNodeList().isEmpty()){
                // 没流程，所有处理列均隐藏
                setAllDealUserColVisible(false);
                getPageCache().remove(CACHEKEY_KEY_NODEIDMAPJSON);
            }else{
                List<CalibrationFlowNodeBo> nodeList = calibrationFlowMap.get(groupNum).getNodeList();
                // 根据节点执行顺序排序节点集合
                nodeList.sort((o1, o2) -> {
                    if(o1 != null && o2 != null){
                        return o1.getNodeSeq() - o2.getNodeSeq();
                    }
                    return 0;
                });
                // 排除在集合之外的处理人列会加入待隐藏列
                Set<String> visibleKetSet = new HashSet<>(16);
                String[] visibleKeyArr = new String[nodeList.size()];
                EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
                // 根据节点列表将处理列的表头设置为对应的校准流程节点名称
                String dealUserTip = ResManager.loadKDString("处理人", "CalibGroupCopyPlugin_0", "opmc-epa-formplugin", new Object[0]);
                // 缓存标识key和节点id的Map
                Map<String, String> keyNodeDefIdMap = new HashMap<>(16);
                int keyIndex = 0;
                for (CalibrationFlowNodeBo nodeBo : nodeList) {
                    if(nodeBo == null){continue;}
                    // keyIndex counts only non-null nodes, so column keys stay consecutive even
                    // when the list contains nulls.
                    String dealKey = "dealuser" + (keyIndex+1);
                    visibleKeyArr[keyIndex++] = dealKey;
                    visibleKetSet.add(dealKey);
                    entryGrid.setColumnProperty(dealKey, "header", new LocaleString(nodeBo.getNodeName() + dealUserTip));
                    // 缓存标识key和节点id的Map，之后复制时用到
                    keyNodeDefIdMap.put(dealKey, nodeBo.getId() + "");
                }
                // 缓存标识key和节点id的Map，之后复制时用到
                getPageCache().put(CACHEKEY_KEY_NODEIDMAPJSON, JSON.toJSONString(keyNodeDefIdMap));
                // 设置所有待显示列为可见
                getView().setVisible(true, visibleKeyArr);
                // 将剩余处理人列隐藏
                List<Control> items = entryGrid.getItems();
                List<String> hideKeyList = new ArrayList<>(10);
                // Collects every grid column that matches the handler pattern but is not assigned
                // to a node, so that it can be hidden.
                if(items != null){
                    Pattern pattern = Pattern.compile(PATTERN_DEALUSER_KEY);
                    for (Control item : items) {
                        if(item == null){
                            continue;
                        }
                        String key = item.getKey();
                        Matcher matcher = pattern.matcher(key);
                        if(matcher.matches()){
                            if(!visibleKetSet.contains(key)){
                                hideKeyList.add(key);
                            }
                        }
                    }
                }
                // setVisible is skipped when every handler column is in use, for example when the
                // grid has exactly as many columns as the flow has nodes.
                if(!hideKeyList.isEmpty()){
                    String[] hideKeys = new String[hideKeyList.size()];
                    for (int i = 0; i < hideKeyList.size(); i++) {
                        hideKeys[i] = hideKeyList.get(i);
                    }
                    // 隐藏剩余列
                    getView().setVisible(false, hideKeys);
                }
            }
        }
    }

    /**
     * 将所有的处理人列设置隐藏或可见
     * @param visible
     *          true 可见，false 隐藏
     */
    private void setAllDealUserColVisible(boolean visible) {
        // Collects every grid column whose key fully matches the handler pattern and sets all of
        // them to the requested visibility in one call.
        List<String> dealUserList = new ArrayList<>(10);
        EntryGrid entryGrid = this.getControl("entryentity");
        List<Control> items = entryGrid.getItems();

        for (Control item : items) {
            if(item == null){
                continue;
            }
            String key = item.getKey();
            Pattern pattern = Pattern.compile(PATTERN_DEALUSER_KEY);
            Matcher matcher = pattern.matcher(key);
            if(matcher.matches()){
                dealUserList.add(key);
            }
        }
        if(!dealUserList.isEmpty()){
            String[] dealArr = new String[dealUserList.size()];
            for (int i = 0; i < dealUserList.size(); i++) {
                dealArr[i] = dealUserList.get(i);
            }
            // 设置所有处理人列的可见性
            getView().setVisible(visible, dealArr);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName){
            // Changing the target group runs the column layout again, so the headers, visible
            // columns and cached key-to-node map follow the newly chosen group's workflow.
            case TARGETGROUP:
                // 处理人表头按选择的目标分组动态显示，只显示与目标分组的流程节点数匹配的列
                doDealUserColVisibale();
                break;
        }
    }

    /**
     * 校验明细行数
     * @param addCount 将新增的行数
     * @return 未超出数量限制返回true
     */
    public boolean checkEntryEntityCountValid(int addCount) {
        boolean isValid = true;
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // The rows there will be must stay within 300: at 300 rows a new row is refused while a
        // copy still runs; a copy of more than 300 rows is refused with a tip that shows the limit.
        int maxCount = 300;
        if(entryEntity != null && entryEntity.size() + addCount > maxCount){
            getView().showTipNotification(
                    ResManager.loadKDString("已超出单次可创建校准组的数量限制：{0}，请分批创建。",
                            "CalibGroupCopyPlugin_2", "opmc-epa-formplugin", new Object[]{maxCount}));
            isValid = false;
        }
        return isValid;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey){
            case "copygroup":
                // The copygroup path runs the row-count check, then the empty check, then
                // copyGroup itself, all before the platform operation continues. Nothing here
                // cancels the operation after copyGroup has run.
                if(!checkEntryEntityCountValid(0)){
                    args.setCancel(true);
                    return;
                }
                // 校验有无明细行，没有的不复制
                DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                // The message appears only when the collection exists and is empty; a null
                // collection goes on to copyGroup.
                if(entryEntity != null && entryEntity.size() == 0){
                    // 没有明细行，请检查
                    getView().showErrorNotification(ResManager.loadKDString("您还未创建校准组，请检查后再执行。",
                            "CalibGroupCopyPlugin_4", "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // 复制组操作
                copyGroup();
                break;
            case "newentry":
                // newentry is refused at the limit before the platform adds the row, so the grid
                // never grows past 300 rows this way.
                if(!checkEntryEntityCountValid(1)){
                    args.setCancel(true);
                    return;
                }
                break;
        }
    }

    /**
     * Does nothing when no target group is selected. Otherwise it sends the group's id as the copy
     * source, with one entry per non-null row carrying the new name and a node-to-handler map.
     */
    public void copyGroup() {
        DynamicObject calibGroup = getModel().getDataEntity(true).getDynamicObject(TARGETGROUP);
        if(calibGroup != null){
            CalibGroupCopyBo calibGroupCopyBo = new CalibGroupCopyBo();
            long id = calibGroup.getLong("id");
            calibGroupCopyBo.setSourceGroupId(id);
            List<CalibGroupCopyEntryBO> calibGroupCopyEntryBOS = new ArrayList<>(10);
            DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            if(entryEntity != null){
                for (DynamicObject entry : entryEntity) {
                    if(entry == null) {continue;}
                    String groupName = entry.getString("groupname");
                    // A blank name in any row shows a tip and returns before the service is
                    // called. Nothing is saved, and entries already built for earlier rows are
                    // dropped.
                    if(HRStringUtils.isBlank(groupName)){
                        // 校准组名称为空要提示
                        getView().showTipNotification(
                                ResManager.loadKDString("校准组名称不能为空",
                                        "CalibGroupCopyPlugin_3", "opmc-epa-formplugin", new Object[0]));
                        return;
                    }
                    CalibGroupCopyEntryBO calibGroupCopyEntryBO = new CalibGroupCopyEntryBO();
                    calibGroupCopyEntryBO.setGroupName(groupName);
                    // 读取缓存中的节点id和处理人元数据字段标识的映射关系
                    String nodeIdKeyJson = getPageCache().get(CACHEKEY_KEY_NODEIDMAPJSON);
                    // When the cache holds no map, because no workflow columns were set up, the
                    // entry is sent without a node-to-handler map.
                    if(!HRStringUtils.isBlank(nodeIdKeyJson)){
                        Map<Long, Long> nodeUserIdMap = new HashMap<>(16);
                        Map<String, String> keyNodeDefIdMap= (Map<String, String>)JSON.parseObject(nodeIdKeyJson, Map.class);
                        if(keyNodeDefIdMap != null){
                            for(Map.Entry<String, String> stringEntry : keyNodeDefIdMap.entrySet()){
                                String key = stringEntry.getKey();
                                String nodeDefId = stringEntry.getValue();
                                // The cached key names the row field, and ".id" reads the id of
                                // the chosen user; for example, key "dealuser2" reads
                                // "dealuser2.id".
                                long dealUserId = entry.getLong(key + ".id");

                                // A blank node id falls back to 0 as the map key instead of
                                // throwing in parseLong.
                                long nodeDefIdLong = 0;
                                if(!HRStringUtils.isBlank(nodeDefId)){
                                    nodeDefIdLong = Long.parseLong(nodeDefId);
                                }
                                // Maps node id to user id. For example, a cache of
                                // {"dealuser1":"1001"} with user 55 chosen in that row's dealuser1
                                // gives {1001: 55}.
                                nodeUserIdMap.put(nodeDefIdLong, dealUserId);
                            }
                        }
                        calibGroupCopyEntryBO.setNodeUserIdMap(nodeUserIdMap);
                    }
                    calibGroupCopyEntryBOS.add(calibGroupCopyEntryBO);
                }
            }
            calibGroupCopyBo.setGroupEntrys(calibGroupCopyEntryBOS);
            try {
                // 复制组并落库
                CalibGroupApplicationService calibGroupApplicationService = new CalibGroupApplicationService();
                // Saves the copied groups. A KDBizException is shown as a tip and leaves the page
                // open for correction; any other exception is not caught here.
                calibGroupApplicationService.copyGroup(calibGroupCopyBo);
                // 复制成功后触发树形列表的刷新
                Map<String, Object> returnDataMap= new HashMap<>();
                // 触发树列表刷新
                returnDataMap.put("refreshTree", true);
                // The "refreshTree" flag goes back to the parent page, and the success tip is
                // shown on the parent view because this page closes right after.
                getView().returnDataToParent(returnDataMap);
                // 向上一级展示当前插件已执行的提示
                getView().getParentView().showSuccessNotification(ResManager.loadKDString("校准组创建成功。",
                        "CalibGroupCopyPlugin_1", "opmc-epa-formplugin", new Object[0]));
                // 关闭当前页面
                getView().close();
            }catch (KDBizException kdBizException){
                getView().showTipNotification(kdBizException.getMessage());
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Dispatches on the key of the field whose picker is opening; only the target group gets a
        // filter.
        Control source = (Control)beforeF7SelectEvent.getSource();
        String fieldKey = source.getKey();
        switch (fieldKey){
            case TARGETGROUP:
                // 所属活动下的校准组
                targetGroupF7Filter(beforeF7SelectEvent);
                break;
        }
    }

    private void targetGroupF7Filter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Reads the activity id from the "calibActivityIdSTR" custom parameter. A blank value
        // leaves it at 0, so the filter then matches only groups whose activity id is 0.
        String calibActivityIdStr = (String) getView().getFormShowParameter().getCustomParam("calibActivityIdSTR");
        Long calibActivityId = 0L;
        if(!HRStringUtils.isBlank(calibActivityIdStr)){
            calibActivityId = Long.parseLong(calibActivityIdStr);
        }
        ListShowParameter listShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // Limits the picker to calibration groups whose calibactivity id equals the current
        // activity, so a copy source always comes from the same activity.
        QFilter filter = new QFilter("calibactivity.id", "=", calibActivityId);
        if(listShowParameter == null){
            listShowParameter = new ListShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        }else{
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }
}
