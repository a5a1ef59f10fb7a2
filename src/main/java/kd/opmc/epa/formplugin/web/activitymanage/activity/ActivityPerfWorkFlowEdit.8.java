/*
 * Handles closing and field rules for a form that edits an activity's work-flow configuration. On
 * close, beforeClosed blocks the exit while sub-flows are still being edited, clears change marks
 * on some entries, and hands off to flowChangeConfirm. That method either asks the user to confirm
 * leaving or rolls the flows back. getChangeMap compares the current flow entries and custom names
 * with snapshots held in the page cache. The summary settings are shown, hidden and made required
 * according to which node checkboxes are ticked and whether a record is new.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.enums.per.GradeRuleSrcEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.common.utils.OpmcCacheUtils;

/**
 * Form plugin that implements the F7, tab-select and row-click listener interfaces and takes
 * shared key names from the three constant interfaces. All of its logic reads and writes the
 * form's page cache, model and view.
 */
public class ActivityPerfWorkFlowEdit extends HRDataBaseEdit implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants {

    /**
     * Runs when the form is about to close. Each step can cancel the close, and the cleanup at the
     * end runs only if no step did.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Each returned name is a sub-flow that is still open for editing. Any name at all stops
        // the close, so that unsaved sub-flow work is not lost.
        List<String> workFlowNames = isWorkFlowEntriesEdit();
        if(workFlowNames.size()>0){
            String msg = ResManager.loadKDString("检测到子流程正在编辑，请先保存子流程再进行更改。", "ActivityPerfWorkFlowEdit_34", "opmc-epa-formplugin",new Object[] {workFlowNames} );
            // The names go into the message detail, joined with the platform line separator.
            // Calling get() on the reduce result is sound because the list was just checked to be
            // non-empty.
            this.getView().showMessage(msg, workFlowNames.stream().reduce((k,v)-> k + System.lineSeparator() + v).get(),
                    MessageTypes.Default);
            e.setCancel(true);
            return ;
        }

        //去掉默认的更改提示
        e.setCheckDataChange(false);
        // Passing true fetches the full data entity, whose entries are reset below and then
        // compared in getChangeMap.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String flag = this.getPageCache().get("change_entity_flag");
        // 不判断某些entry分录变更
        if (HRStringUtils.equals("no", flag)) {
            // When the page cache flag is "no", every property of every row in these five entries
            // has its business-changed mark cleared. Edits in those entries then no longer count
            // as data changes.
            for (final String aEntryKey : Arrays.asList("entryentity", "flowentry", "resultconfirmentry",
                    "evalentryentity", "itementryentity")) {
                // 清除分录行各属性的变更标记
                for (final DynamicObject dyc : dataEntity.getDynamicObjectCollection(aEntryKey)) {
                    final DataEntityState dycState = dyc.getDataEntityState();
                    for (final IDataEntityProperty prop : dyc.getDataEntityType().getProperties()) {
                        dycState.setBizChanged(prop.getOrdinal(), false);
                    }
                }
            }
        }

        // Must run after the entry marks are cleared. It may show a confirmation and cancel the
        // close.
        this.flowChangeConfirm(e, dataEntity);

        if (!e.isCancel()) {
            // Sends the parent view's custom control a payload with show set to "false" and the
            // current time. This runs only when the close goes ahead.
            CustomControl customcontrol = (CustomControl)getView().getParentView().getControl("customcontrolap");
            if (customcontrol != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("show", "false");
                map.put("date", new Date());
                customcontrol.setData(map);
            }
            // The page cache holds the key under which this page stored its dynamic permission
            // data in the shared distributed cache. Removing that key on close keeps the entry
            // from outliving the page.
            String dynamicPermissionCacheKey = this.getPageCache().get("dynamic_permission_cache_key");
            // 移除分布式缓存中的动态权限数据
            if (HRStringUtils.isNotEmpty(dynamicPermissionCacheKey)) {
                DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(OpmcCacheUtils.getEPACacheKey("commonRegion"));
                commonRegionCache.remove(dynamicPermissionCacheKey);
            }
        }
    }

    /**
     * 关闭前检查流程及数据是否有变更，有变更时弹出确认框，无变更时回滚流程
     */
    protected void flowChangeConfirm(BeforeClosedEvent e, DynamicObject dataEntity) {
        if( null == this.getPageCache().get("change_back_confirm_result")){
           try{
               //判断求和的值有没有变
               boolean haveChange = checkSumValueChange();
               Map<Long, String> changeMap = getChangeMap(dataEntity);
               // Operator precedence groups the first two operands together. When reached from
               // beforeClosed the check-data-change flag has already been cleared, so only the
               // change map, the "permconfigchange" page cache flag or a changed sum can raise the
               // prompt.
               if (e.isCheckDataChange() && this.checkDataChanged(e) || !changeMap.isEmpty() ||
                       HRStringUtils.equals("true",this.getView().getPageCache().get("permconfigchange")) || haveChange) {
                   // Relabels the Cancel button as "back to editing" and the Yes button as "exit
                   // directly".
                   Map<Integer, String> btnNameMaps = new HashMap<>();
                   btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager
                           .loadKDString("返回编辑", "ActivityPerfWorkFlowEdit_35",
                                   "opmc-epa-formplugin", new Object[0]));
                   btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager
                           .loadKDString("直接退出", "ActivityPerfWorkFlowEdit_36",
                                   "opmc-epa-formplugin", new Object[0]));
                   String msg = ResManager.loadKDString("检测到您有更改内容，确定不保存直接退出？\r\n如果不保存，将丢失这些更改。",
                           "ActivityPerfWorkFlowEdit_38", "opmc-epa-formplugin", new Object[0]);
                   // The resource text may hold a literal backslash-r backslash-n sequence. This
                   // turns it into a real line break so the prompt shows on two lines.
                   msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
                   // The answer comes back through this listener under the callback id
                   // "change_back_confirm". Meanwhile the close is cancelled so that the page
                   // stays open.
                   ConfirmCallBackListener confirmCallBacks =
                           new ConfirmCallBackListener("change_back_confirm", this);
                   this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks,
                           btnNameMaps);
                   e.setCancel(Boolean.TRUE);
               }
               else{
                   // 无任何变更也回滚流程
                   rollbackFlows();
               }
           }
           catch (KDException error) {
               // 页面缓存失效时忽略，其余异常继续抛出
               if (!"bos.pageCacheInvalid".equals(error.getErrorCode().getCode())) {
                   throw error;
               }
           }
        }
        // A stored answer of "no" is cleared so the next close attempt prompts again, and this
        // close is cancelled.
        if("no".equals(this.getPageCache().get("change_back_confirm_result"))){
            this.getPageCache().put("change_back_confirm_result", null);
            e.setCancel(Boolean.TRUE);
        }
        e.setCheckDataChange(false);
    }

    /**
     * Reports whether the model counts as changed for this close. It honours the bill's view,
     * submit and audit states.
     */
    private boolean checkDataChanged(BeforeClosedEvent args) {
        BillShowParameter showParameter = (BillShowParameter)this.getView().getFormShowParameter();
        // 查看状态，直接返回没有更改
        if (showParameter.getStatus() == OperationStatus.VIEW
                || showParameter.getBillStatus() == BillOperationStatus.VIEW) {
            return false;
        }
        // 编辑、提交、审核状态下，需要进行字段可编辑判断
        if (showParameter.getStatus() == OperationStatus.EDIT
                || showParameter.getBillStatus() == BillOperationStatus.SUBMIT
                || showParameter.getBillStatus() == BillOperationStatus.AUDIT) {
            // Looks up, by operation, which fields the form's metadata allows to be edited.
            Map<String, List<String>> enabledControlsMap =
                    EntityMetadataCache.getEnabledControlsMap(showParameter.getFormId());
            // 如果为提交状态，只需要判断提交功能是否有可编辑字段
            if (showParameter.getBillStatus() == BillOperationStatus.SUBMIT) {
                List<String> submitEnabledFields = enabledControlsMap.get("submit");
                // In submit or audit state with no editable fields for that operation, nothing
                // could have changed, so the method reports no change.
                if (submitEnabledFields == null || submitEnabledFields.isEmpty()) {
                    return false;
                }
            } else if (showParameter.getBillStatus() == BillOperationStatus.AUDIT) {
                List<String> auditEnabledFields = enabledControlsMap.get("audit");
                if (auditEnabledFields == null || auditEnabledFields.isEmpty()) {
                    return false;
                }
            }
        }
        // Passes the event's skip-no-field option to the model through a context variable. The
        // variable is removed otherwise, so a value left by an earlier call is not reused.
        if (args.isSkipNoField()) {
            getModel().putContextVariable("bos_datachanged_skipnofield", true);
        } else {
            getModel().removeContextVariable("bos_datachanged_skipnofield");
        }

        // 数据有更改并且更改描述不为空时返回true
        return getModel().getDataChanged() && StringUtils.isNotBlank(getModel().getChangeDesc());
    }

    /**
     * 比较保存前后的流程分录及各自定义名称，返回变更的id与变更类型。
     * 流程分录只比较以下字段：flowvid、isdefaultflow、isenable、isdelete
     */
    protected Map<Long, String> getChangeMap(DynamicObject dataEntity) {
        // Maps a flow id, or the activity id for a custom-name change, to a label: add, delete,
        // modify, or one of the custom-name tags.
        Map<Long, String> changeMap = new HashMap<>();
        //返回修改后的数据
        DynamicObjectCollection nowFlow = dataEntity.getDynamicObjectCollection("flowentry");
        //返回修改前的数据
        List<Map> originFlow = (List<Map>) SerializationUtils
                .fromJsonString(this.getPageCache().getBigObject("originFlowEntry"), List.class);

        int i = 0;
        int j = 0;

        // Walks both lists at once like a merge, so both must be sorted by ascending flowid. For
        // example, snapshot ids [1,3] and current ids [1,2] compare 1 with 1, then 3>2 gives 2 as
        // added, and then 3 is left over as deleted.
        while (i < originFlow.size() || j < nowFlow.size()) {
            String add = ResManager.loadKDString("新增", "ActivityPerfWorkFlowEdit_39", "opmc-epa-formplugin", new Object[0]);
            String delete = ResManager.loadKDString("删除", "ActivityPerfWorkFlowEdit_31", "opmc-epa-formplugin",
                    new Object[0]);
            String change = ResManager.loadKDString("修改", "ActivityPerfWorkFlowEdit_40", "opmc-epa-formplugin",
                    new Object[0]);
            // 更改前流程已比较完，剩余的是新增流程
            if (i == originFlow.size()) {
                DynamicObject newEntry = nowFlow.get(j);
                changeMap.put(newEntry.getLong("flowid"), add);
                j++;
                continue;
            }
            // 更改后流程已比较完，剩余的是删除流程
            if (j == nowFlow.size()) {
                Map<String, Object> saveEntry = originFlow.get(i);
                changeMap.put(Long.parseLong(saveEntry.get("flowid").toString()), delete);
                i++;
                continue;
            }
            // 更改前后流程号相等
            Map<String, Object> saveEntry = originFlow.get(i);
            DynamicObject newEntry = nowFlow.get(j);
            if (Objects.equals(saveEntry.get("flowid"), newEntry.getLong("flowid"))) {
                // 循环判断四种要判定修改的字段，如果不相等，就说明修改了流程，记录流程和修改
                for (String aProperKey : Arrays.asList("flowvid", "isdefaultflow", "isenable", "isdelete")) {
                    // Both sides are compared as strings because the snapshot values come from
                    // JSON. Any one of the four fields differing marks the flow as modified.
                    if (!HRObjectUtils.equals(saveEntry.get(aProperKey).toString(), newEntry.getString(aProperKey))) {
                        changeMap.put(newEntry.getLong("flowid"), change);
                    }
                }
                // A flow that the isCopyFlow check reports as copied is always marked modified,
                // even if its four fields match.
                if(isCopyFlow(newEntry.getLong("flowid"))){
                    changeMap.put(newEntry.getLong("flowid"), change);
                }
                i++;
                j++;
                continue;
            }
            // 更改前后流程号不相等，按照流程号判定是删除和新增
            if(Long.parseLong(saveEntry.get("flowid").toString()) > newEntry.getLong("flowid")){
                changeMap.put(newEntry.getLong("flowid"), add);
                j++;
            }else{
                changeMap.put(Long.parseLong(saveEntry.get("flowid").toString()), delete);
                i++;
            }
        }
        // 同时比较自定义配置下的流程名称
        if (!HRStringUtils.equals(dataEntity.getString("targetcustomname"), this.getPageCache().get("formulateTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "formulateTargetcustomname");
        }
        if (!HRStringUtils.equals(dataEntity.getString("evalcustomname"), this.getPageCache().get("evaluateTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "evaluateTargetcustomname");
        }
        if (!HRStringUtils.equals(dataEntity.getString("sumcustomname"), this.getPageCache().get("sumTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "sumTargetcustomname");
        }
        if (!HRStringUtils.equals(dataEntity.getString("perfcustomname"), this.getPageCache().get("perfTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "perfTargetcustomname");
        }
        if (!HRStringUtils.equals(dataEntity.getString("interviewcustomname"), this.getPageCache().get("interviewTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "interviewTargetcustomname");
        }
        if (!HRStringUtils.equals(dataEntity.getString("resultcustomname"), this.getPageCache().get("resultTargetcustomname"))){
            changeMap.put(dataEntity.getLong("id"), "resultTargetcustomname");
        }

        return changeMap;
    }

    /**
     * 勾选了目标制定或评估过程节点时，不属于仅汇总
     */
    private boolean checkOnlyAggregation(){

        boolean ret = true;
        // Every item in the "flexpanelap_config" panel is cast to FieldEdit and its value is read
        // as a Boolean. The page cache maps each checkbox key to the node id of its tab.
        List<Control> checkBoxs = ((Container) this.getControl("flexpanelap_config")).getItems();
        for (Control box : checkBoxs) {
            //获取勾选的节点
            FieldEdit checkbox = (FieldEdit) box;
            String tabId = this.getPageCache().get(checkbox.getKey());
            Boolean isCheck = (Boolean) this.getModel().getValue(checkbox.getKey());
            // Any one checked box for the evaluation-process or target-formulation node makes the
            // activity not summary-only. An empty panel leaves the result true.
            if(isCheck
                    && (NodeTabMapEnum.EVAL_PROCESS.getNodeId().toString().equals(tabId)
                         || NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().toString().equals(tabId)
            )){
                ret = false;
            }
        }

        return ret;
    }
    /**
     * 判断是否勾选了绩效汇总节点
     */
    private boolean perfsumSelected(){

        boolean ret = false;
        List<Control> checkBoxs = ((Container) this.getControl("flexpanelap_config")).getItems();
        for (Control box : checkBoxs) {
            //获取勾选的节点
            FieldEdit checkbox = (FieldEdit) box;
            String tabId = this.getPageCache().get(checkbox.getKey());
            Boolean isCheck = (Boolean) this.getModel().getValue(checkbox.getKey());
            // Becomes true as soon as any checked box maps to the performance-summary node.
            if(isCheck
                    && NodeTabMapEnum.PERF_SUM.getNodeId().toString().equals(tabId)){
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Applies the summary field rules from the node checkboxes. When a summary record already
     * exists for the activity, the affected fields are disabled.
     */
    private void fieldLinkage(){
        boolean onlyAggregation = checkOnlyAggregation();
        boolean perfsumSelected = perfsumSelected();
        boolean haveSumRecord = checkSumRecord();
        setMustFieldAndVisible(onlyAggregation && perfsumSelected);
        // Summary-only with the summary node checked forces aggregation to "A" and gates seven
        // fields. With the summary node plus other nodes, only the four exchange and level fields
        // are gated. With no summary node, only the visibility rules apply.
        if(onlyAggregation && perfsumSelected){
            this.getModel().setValue("aggregation","A");
            this.getView().setEnable(!haveSumRecord,"mpnumaccuracy");
            this.getView().setEnable(!haveSumRecord,"mpscaletype");
            this.getView().setEnable(!haveSumRecord,"ismpsopexchange");
            this.getView().setEnable(!haveSumRecord,"ismplevelexchange");
            this.getView().setEnable(!haveSumRecord,"mplevelset");
            this.getView().setEnable(!haveSumRecord,"sumperflevel");
            this.getView().setEnable(!haveSumRecord,"scoresystem");
        }else if(!onlyAggregation && perfsumSelected){
            this.getView().setEnable(!haveSumRecord,"ismpsopexchange");
            this.getView().setEnable(!haveSumRecord,"ismplevelexchange");
            this.getView().setEnable(!haveSumRecord,"mplevelset");
            this.getView().setEnable(!haveSumRecord,"sumperflevel");
        }
    }

    private boolean checkSumRecord(){
        // Reads the activity id from the custom parameter "activity.id" and asks the application
        // service whether summary records exist for it.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");
        AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = new AssessActivityApplicationService();
        return ASSESS_ACTIVITY_APPLICATION_SERVICE.checkSumRecord(activityId);
    }

    /**
     * ADDNEW only when the record is not audited and its id is still 0. For example, id 0 and not
     * audited gives ADDNEW, while an id of 123 gives EDIT.
     */
    protected OperationStatus getPermOpStatus() {
        boolean isaudit = isAudit();
        boolean isStash = 0 != (Long) this.getModel().getValue("id");
        return !isaudit && !isStash ? OperationStatus.ADDNEW : OperationStatus.EDIT;
    }

    private void setMustFieldAndVisible(boolean isOnlyAggregation){
        // Summary-only branch: precision and scale type become visible and required. A new record
        // has both exchange flags reset to false.
        if(isOnlyAggregation){      //仅汇总且勾选了绩效汇总
            this.getView().setVisible(true,"mpnumaccuracy");

            ComboEdit sumkeepdeplace = this.getControl("mpnumaccuracy");
            sumkeepdeplace.setMustInput(true);

            this.getView().setVisible(true,"mpscaletype");
            ComboEdit mpscaletype = this.getControl("mpscaletype");
            mpscaletype.setMustInput(true);

            if(OperationStatus.ADDNEW.equals(getPermOpStatus())){
                this.getModel().setValue("ismpsopexchange",false);
            }
            if(OperationStatus.ADDNEW.equals(getPermOpStatus())){
                this.getModel().setValue("ismplevelexchange",false);
            }

            BasedataEdit scoreSystem = this.getControl("scoresystem");
            // The score system is shown and required only when either exchange flag reads "true".
            // A new record therefore never shows it.
            if (HRStringUtils.equals("true",String.valueOf(this.getModel().getValue("ismpsopexchange"))) || HRStringUtils.equals("true",String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                this.getView().setVisible(true,"scoresystem");
                scoreSystem.setMustInput(true);
            }else{
                this.getView().setVisible(false,"scoresystem");
            }

            this.getView().setVisible(false,"mplevelset");
            ComboEdit mplevelset = this.getControl("mplevelset");
            mplevelset.setMustInput(false);
            if(OperationStatus.ADDNEW.equals(getPermOpStatus())){
                this.getModel().setValue("ismplevelexchange",false);
            }
            // The level setting stays hidden here and is derived from the level-exchange flag. A
            // true flag gives SETTINGSELF and a false one gives null.
            if (HRStringUtils.equals("true",String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                this.getModel().setValue("mplevelset", GradeRuleSrcEnum.SETTINGSELF.getValue());
            }else{
                this.getModel().setValue("mplevelset", null);
            }
            // 等级设置方式为自定义时，显示绩效等级并设为必录
            if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(this.getModel().getValue("mplevelset")))){
                this.getView().setVisible(true, "sumperflevel");
                BasedataEdit sumperlevel = this.getControl("sumperflevel");
                sumperlevel.setMustInput(true);
                DynamicObject scoreSysDym = (DynamicObject) this.getModel().getValue("scoresystem");
                if(HRObjectUtils.isEmpty(scoreSysDym)){
                }
            }else{
                this.getView().setVisible(false, "sumperflevel");
            }
        }else{                      //非仅汇总或未勾选绩效汇总
            // Non-summary-only branch: precision, scale type and score system are hidden. A new
            // record starts with opsop exchange off and level exchange on.
            this.getView().setVisible(false,"mpnumaccuracy");
            this.getView().setVisible(false,"mpscaletype");
            if(OperationStatus.ADDNEW.equals(getPermOpStatus())){
                this.getModel().setValue("ismpsopexchange",false);
            }
            if(OperationStatus.ADDNEW.equals(getPermOpStatus())){
                this.getModel().setValue("ismplevelexchange",true);
            }
            this.getView().setVisible(false,"scoresystem");
            // If level exchange is on, the level setting is shown and required. If it is off, the
            // level setting is hidden, optional and set to KEEPSAME.
            if (HRStringUtils.equals("true",String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                this.getView().setVisible(true,"mplevelset");
                ComboEdit mplevelset = this.getControl("mplevelset");
                mplevelset.setMustInput(true);
            }else{
                this.getView().setVisible(false,"mplevelset");
                ComboEdit mplevelset = this.getControl("mplevelset");
                mplevelset.setMustInput(false);
                this.getModel().setValue("mplevelset", GradeRuleSrcEnum.KEEPSAME.getValue());
            }
            // A new record always ends with KEEPSAME, whatever the flag set above.
            if(OperationStatus.ADDNEW.equals(getPermOpStatus())){
                this.getModel().setValue("mplevelset",GradeRuleSrcEnum.KEEPSAME.getValue());
            }
            // Tracing a new record: level exchange is true, so sumperflevel is first shown. The
            // mplevelset value is then KEEPSAME, so the check below hides sumperflevel again.
            if (HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                this.getView().setVisible(true,"sumperflevel");
            } else {
                this.getView().setVisible(false,"sumperflevel");
            }
            if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(this.getModel().getValue("mplevelset")))) {
                this.getView().setEnable(true,"sumperflevel");
            }
            if(HRStringUtils.equals(GradeRuleSrcEnum.KEEPSAME.getValue(), String.valueOf(this.getModel().getValue("mplevelset"))) ){
                this.getView().setVisible(false, "sumperflevel");
            }
        }
    }

}
