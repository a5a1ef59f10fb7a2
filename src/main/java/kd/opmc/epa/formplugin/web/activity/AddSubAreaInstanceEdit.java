/*
 * Drives the edit form for one plus/minus score area. It draws the area's fields, header text and
 * description tip from a configuration record looked up by the "confid" parameter. Edits to the
 * minimum and maximum area score are checked, saved, and then pushed to the objects that reference
 * this indicator group. When an edit is rejected, the old value is restored behind a page-cache
 * flag. Deleting indicator rows takes two steps: beforeDoOperation cancels the operation and asks
 * for confirmation, and confirmCallBack with "DELETEROW" removes the rows, saves and refreshes.
 * When the indicator picker closes with data, "addindicator" is invoked again with a
 * "systeminvoke" option.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 增减分区域指标定义
 */
public class AddSubAreaInstanceEdit extends AreaInstanceEdit {

    /**
     * Page-cache key used as a one-shot flag. It is set to "true" just before the plugin itself
     * restores an old score with setValue, so that the change event raised by that restore is
     * recognised and skipped.
     */
    private static final String IS_SYSTEM_SET_VALUE = "isSystemSetValue";

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        //通过id查询配置模板
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        // The configuration supplies the custom area fields that DrawAreaUtils adds to the form
        // metadata, leaving out the add/sub ignore fields.
        DynamicObject conf = service.queryPlusMinusConfigByPk(confId);
        //自定义绘制增减分区域字段
        DrawAreaUtils.customDrawArea(args,conf,AssessTableConfConstants.ADD_SUB_IGNORE_FIELD, AssessRuleConstants.PLUS_MINUS_AREA_PK);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
        // Only the two score bounds run the checks below; every other property change is ignored
        // here.
        if("minareascore".equals(name) || "maxareascore".equals(name)){
            String isSystemSetValue = (String) this.getPageCache().get(IS_SYSTEM_SET_VALUE);
            // The flag is removed before returning, so the user's next edit goes through all
            // checks again.
            if(HRStringUtils.equals(isSystemSetValue,"true")){
                getPageCache().remove(IS_SYSTEM_SET_VALUE);
                return;
            }

            // The old value is read first so each rejection branch can put it back. Only the first
            // change-set entry is read.
            BigDecimal oldValue = (BigDecimal) args.getChangeSet()[0].getOldValue();

            // 检查“指标制定”查询权限
            if(!OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P")){
                getView().showConfirm(ResManager.loadKDString("对不起，您的“指标制定”查询权限已发生变更，无法继续操作，请重新打开页面。",
                        "AddSubAreaInstanceEdit_0", "opmc-epa-formplugin", new Object[]{}), null);
                // The flag must be in the cache before setValue, otherwise the restore would be
                // checked, saved and pushed to the referencing objects like a user edit.
                getPageCache().put(IS_SYSTEM_SET_VALUE, "true");
                getModel().setValue(name, oldValue);
                return;
            }

            Object indicatorGroup = getView().getFormShowParameter().getCustomParam("indicatorgroup");
            // Bounds may not change once any object referencing the group has started or finished
            // indicator setting.
            if(indicatorService.isProcessOrDistrActevalObj(indicatorGroup)){
                getView().showErrorNotification(ResManager.loadKDString("存在制定对象引用了该“分组”并已启动或完成了指标制定，不支持修改评分上下限。",
                        "AddSubAreaInstanceEdit_1", "opmc-epa-formplugin", new Object[]{}));
                getPageCache().put(IS_SYSTEM_SET_VALUE, "true");
                getModel().setValue(name, oldValue);
                return;
            }
            BigDecimal minScore = getModel().getDataEntity().getBigDecimal("minareascore");
            BigDecimal maxScore = getModel().getDataEntity().getBigDecimal("maxareascore");
            // Both bounds being zero only raises a tip and does not reject the change. For
            // example, min 0 and max 0 shows the notice, and the save and update below still run.
            if(!(ObjectUtils.isEmpty(minScore)) && !(ObjectUtils.isEmpty(maxScore))){
                if(BigDecimal.ZERO.compareTo(maxScore) == 0 && BigDecimal.ZERO.compareTo(minScore) == 0){
                    getView().showTipNotification(ResManager.loadKDString("现区域的“评分上限”、“评分下限”都为0。",
                            "AddSubAreaInstanceEdit_2", "opmc-epa-formplugin", new Object[]{}));
                }
            }
            // The area is saved before the referencing objects are updated with the new bound,
            // which is taken from the change set rather than re-read from the model.
            invokeSaveOp();
            BigDecimal newValue = (BigDecimal) args.getChangeSet()[0].getNewValue();
            long areaId = (long)getModel().getDataEntity().getLong("id");
            // Pushes the changed field, keyed by this area's id and the field name, to the
            // referencing objects' copies of the plus/minus area.
            indicatorService.updateObjIndicatorArea(AssessRuleConstants.PLUS_MINUS_AREA_PK, areaId, name, newValue);
        }
    }

    @Override
    protected String getIndicatorPageId() {
        // Form id of the indicator page this area uses, supplied to the base class.
        return "epa_addsubareaind";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        //通过id查询配置模板
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        // The same configuration lookup as in loadCustomControlMetas is repeated here; nothing is
        // cached between the two events.
        DynamicObject conf = service.queryPlusMinusConfigByPk(confId);

        //构建提示
        buildTips(conf.getString("description"));
        //自定义绘制增减分区域自定义名称
        Map<String,Object> props = new HashMap<>(16);
        // The panel caption becomes the area's custom name from the configuration.
        props.put("text", new LocaleString(conf.getString("areacustname")));
        getView().updateControlMetadata("conentpanel",props);


        //自定义绘制评分下限字段范围
        getView().updateControlMetadata("minareascore",DrawAreaUtils.getPcScItemMap(formShowParameter));
        //自定义绘制评分上限字段范围
        getView().updateControlMetadata("maxareascore",DrawAreaUtils.getPcScItemMap(formShowParameter));

        // The true argument asks for the entry rows as well, which the empty check below needs.
        DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // 如果分录为空，显示空白标签
        if (CollectionUtils.isEmpty(dynamicObjectCollection)){
            getView().setVisible(true, "blanklap");
            getView().setVisible(false, "entrylap","flexpanelap7");
        }else{
            getView().setVisible(false, "blanklap");
            getView().setVisible(true, "entrylap","flexpanelap7");
        }

        OperationStatus status = getView().getFormShowParameter().getStatus();
        // spaceflex is shown in view mode or when there are no rows. In any other case its
        // visibility is left as it was.
        if(OperationStatus.VIEW.equals(status)){
            getView().setVisible(true, "spaceflex");
        }else if(CollectionUtils.isEmpty(dynamicObjectCollection)){
            getView().setVisible(true, "spaceflex");
        }
    }

    /**
     * 功能简述 构建提示
     */
    private void buildTips(String description) {
        // An empty or null description hides the icon entirely instead of attaching a tip with no
        // text.
        if(StringUtils.isEmpty(description)){
            getView().setVisible(false, "vectordesc");
            return;
        }
        Vector vectorDesc = this.getControl("vectordesc");
        Tips tips = new Tips();
        // The description is shown as hover text without an icon or confirm button.
        tips.setContent(new LocaleString(ResManager.loadKDString("描述：{0}", "AddSubAreaInstanceEdit_3", "opmc-epa-formplugin", new Object[]{description})));
        tips.setType("text");
        tips.setTriggerType("hover");
        tips.setShowIcon(false);
        tips.setIsConfirm(false);
        vectorDesc.addTips(tips);
    }

    /**
     * 删除指标前同步删除引用指标
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        IEntryOperate entryOperate = (IEntryOperate)getModel();
        // All deleted rows share this parent area id.
        long id = getModel().getDataEntity().getLong("id");
        for (int selectRow : rowIndexs) {
            DynamicObject entryentity = entryOperate.getEntryRowEntity("entryentity", selectRow);
            IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
            // Runs before the row is removed, while its primary key can still be read. It deletes
            // the matching entry from the referencing objects and renumbers their sequence.
            indicatorService.deleteAndUpdateSeqObjIndicatorAreaEntry(AssessRuleConstants.PLUS_MINUS_AREA_PK, id,(Long)entryentity.getPkValue());
        }
    }

    /**
     * 功能简述 操作前校验分组引用状态
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Without the parent page cache, every operation on this form is cancelled.
        if(ObjectUtils.isEmpty(getParentViewPageCache())){
            args.setCancel(true);
            return;
        }

        FormOperate source = (FormOperate) args.getSource();
        Object indicatorGroup = getView().getFormShowParameter().getCustomParam("indicatorgroup");
        IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
        switch (source.getOperateKey()){
        // Adding is blocked by the same started-or-finished check that guards the score bounds.
        case "addindicator":
            if(indicatorService.isProcessOrDistrActevalObj(indicatorGroup)){
                getView().showErrorNotification(ResManager.loadKDString("存在制定对象引用了该“分组”并已启动或完成了指标制定，不支持添加指标。",
                        "AddSubAreaInstanceEdit_4", "opmc-epa-formplugin", new Object[]{}));
                args.setCancel(true);
                return;
            }
            break;
        case "deleteindicator":
            if(indicatorService.isProcessOrDistrActevalObj(indicatorGroup)){
                getView().showErrorNotification(ResManager.loadKDString("存在制定对象引用了该“分组”并已启动或完成了指标制定，不支持删除指标。",
                        "AddSubAreaInstanceEdit_5", "opmc-epa-formplugin", new Object[]{}));
                args.setCancel(true);
                return;
            }
            IEntryOperate entryOperate = (IEntryOperate)getModel();
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            boolean flag = false;
            // Stops at the first selected row that any object still references. One such row is
            // enough to show the stronger warning.
            for (int selectRow : selectRows) {
                DynamicObject entryentity = entryOperate.getEntryRowEntity("entryentity", selectRow);
                if(indicatorService.queryObjIndicatorAreaEntry(AssessRuleConstants.PLUS_MINUS_AREA_PK,entryentity)){
                    flag = true;
                    break;
                }
            }
            // Both branches cancel the operation and open a confirm dialog with the same
            // "DELETEROW" callback; only the message differs. The actual deletion happens in
            // confirmCallBack.
            if(flag){
                getView().showConfirm(ResManager.loadKDString("删除后，引用了该分组的制定对象对应的指标也将被删除，确定删除？",
                        "AddSubAreaInstanceEdit_6", "opmc-epa-formplugin", new Object[]{}), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("DELETEROW", this));
                args.setCancel(true);
                break;
            } else {
                getView().showConfirm(ResManager.loadKDString("指标删除后将无法恢复， 确定删除？",
                        "AddSubAreaInstanceEdit_7", "opmc-epa-formplugin", new Object[]{}), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("DELETEROW", this));
                args.setCancel(true);
                break;
            }
        default:
            break;
        }
        // Reached by every operation not cancelled by an early return, including deleteindicator
        // after it has set the cancel flag.
        super.beforeDoOperation(args);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId){
        case "DELETEROW":
            // Only a Yes answer deletes; closing the dialog or Cancel leaves the rows untouched.
            if(MessageBoxResult.Yes==messageBoxClosedEvent.getResult()){
                //删除单据体行
                IEntryOperate entryOperate = (IEntryOperate)getModel();
                EntryGrid entryGrid = this.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                // The order is: remove the selected rows, save the area, run
                // donothing_deleteindicator, then refresh so the form reloads the saved state.
                entryOperate.deleteEntryRows("entryentity", selectRows);
                invokeSaveOp();
                // 调用删除指标操作
                getView().invokeOperation("donothing_deleteindicator");
                getView().invokeOperation("refresh");
            }
            break;
        case "closeView":
            if(MessageBoxResult.Yes==messageBoxClosedEvent.getResult()){
                // Closes the grandparent view, then sends the pending form actions to it so the
                // close takes effect.
                getView().getParentView().getParentView().close();
                getView().sendFormAction(getView().getParentView().getParentView());
            }
            break;
        default:

            break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        //如果是指标返回事件
        if (HRStringUtils.equals(actionId, "addindicator") || HRStringUtils.equals(actionId, "refindicator")){
            if (returnData == null){
                return;
            }
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("systeminvoke", "true");
            // The "systeminvoke" variable marks this call as raised by the plugin rather than by
            // the user's button.
            getView().invokeOperation("addindicator", operateOption);
        }
    }

    @Override
    protected Long getTaskId() {
        // Accepts either a String or a boxed long. For example, "123" becomes 123L, while an empty
        // value returns null.
        Object taskId = getView().getFormShowParameter().getCustomParam("taskId");
        if(ObjectUtils.isEmpty(taskId)){
            return null;
        }
        long aLong;
        if (taskId instanceof String){
            aLong = Long.parseLong((String)taskId);
        } else {
            // Any value that is not a String must be a Long here; another type fails the cast.
            aLong = (long) taskId;
        }
        return aLong;
    }
}
