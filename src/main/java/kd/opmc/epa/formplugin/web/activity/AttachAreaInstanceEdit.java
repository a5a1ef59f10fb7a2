/*
 * Drives the entry form for a multi-select attached comment area. The layout is drawn from an
 * attach configuration record whose id arrives as the confid parameter, and the title, description
 * tip and panel visibility are set after binding. Indicator rows live in the entryentity entry,
 * and adding or deleting them is blocked when the group given by indicatorgroup is referenced by
 * objects that have started or finished indicator setting. Deletion takes two steps: the
 * deleteindicator operation is always cancelled and replaced by a confirmation, and rows are
 * removed, saved and refreshed only in confirmCallBack after a Yes. Every operation is cancelled
 * while the parent view's page cache is empty.
 */
package kd.opmc.epa.formplugin.web.activity;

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
import kd.opmc.epa.formplugin.web.common.AreaIndicatorUtils;

/**
 * 多选附加评语区实例录入编辑界面
 * 
 */
public class AttachAreaInstanceEdit extends AreaInstanceEdit {
	/**
	 * Runs before the controls exist, so the show parameter is taken from the event source. confid
	 * must hold a Long, and the loaded configuration is passed to DrawAreaUtils together with
	 * ATTACH_IGNORE_FIELD and the attach area key to decide which fields are drawn.
	 */
	@Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // 画面元素的配置
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        // 配置的主记录
        DynamicObject conf = service.queryAttachConfigByPk(confId);
        // 绘制页面视图
        DrawAreaUtils.customDrawArea(args,conf, AssessTableConfConstants.ATTACH_IGNORE_FIELD , AssessRuleConstants.ATTACH_AREA_PK);
    }

	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The configuration is queried again here rather than kept from loadCustomControlMetas.
        // Its description feeds the hover tip, and areacustname becomes the text of the
        // conentpanel container.
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService service = new AssessActivityApplicationService();
        // 配置的主记录
        DynamicObject conf = service.queryAttachConfigByPk(confId);
        // 设置描述文本
        buildTips(conf.getString("description"));
        // 设置标题
        Map<String,Object> props = new HashMap<String,Object>(16);
        props.put("text",new LocaleString(conf.getString("areacustname")));
        getView().updateControlMetadata("conentpanel", props);

        DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // 判断空白区域的显示
        if (CollectionUtils.isEmpty(dynamicObjectCollection)){
            getView().setVisible(true, "blanklap");
            getView().setVisible(false, "entrylap");
        }else{
            getView().setVisible(false, "blanklap");
            getView().setVisible(true, "entrylap");
        }
        // 控制占位面板的显示
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // spaceflex is always shown in view status. In other statuses it follows the entry, so an
        // edit form with two rows hides it and an empty one shows it.
        if (OperationStatus.VIEW.equals(status)){
            getView().setVisible(true, "spaceflex");
        }else{
            // 分录为空时显示占位面板
            if (CollectionUtils.isEmpty(dynamicObjectCollection)){
                getView().setVisible(true, "spaceflex");
            }else{
                getView().setVisible(false, "spaceflex");
            }
        }

        // The referenced indicator's values are loaded only when refIndicatorId is passed, and the
        // area id handed to AreaIndicatorUtils is the fixed value 4.
        if(null != formShowParameter.getCustomParam("refIndicatorId")) {
        	// 意见栏引用指标，设置相关指标信息
        	 Long refIndicatorId = (Long)formShowParameter.getCustomParam("refIndicatorId");
        	 Long genAreaId = 4L;
        	 AreaIndicatorUtils.initAreaFiledValue(this.getModel(), this.getView(), refIndicatorId, genAreaId);
        }
        
    }
    /**
     * 构造描述文本
     */
    private void buildTips(String description) {
        // A null or empty description hides the vectordesc icon and adds no tip.
        if (StringUtils.isEmpty(description)){
            // 隐藏 vector
            this.getView().setVisible(false,"vectordesc");
            return;
        }
        Vector vectorDesc = this.getControl("vectordesc");
        // 描述文本相关的 tips
        Tips tips = new Tips();
        // The description is filled into a localized template and shown as a plain-text tip on
        // hover, with no icon and no confirm buttons.
        tips.setContent(new LocaleString(ResManager.loadKDString("描述：%1$s", "AttachAreaInstanceEdit_0", "opmc-epa-formplugin", description)));
        tips.setType("text");
        tips.setTriggerType("hover");
        tips.setShowIcon(false);
        tips.setIsConfirm(false);
        vectorDesc.addTips(tips);
    }

    /**
     * For each row about to be deleted, the service receives the attach area key, the current
     * record's id and that row's primary key, so matching entries are handled while the row is
     * still in the model. The row indexes come from the event, not from the grid selection.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    	super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();

        IEntryOperate entryOperate = (IEntryOperate)this.getModel();
        // 意见栏id
        long id = getModel().getDataEntity().getLong("id");
        for (int selectRow : rowIndexs) {
            DynamicObject entryentity = entryOperate.getEntryRowEntity("entryentity", selectRow);
            IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
            indicatorService.deleteAndUpdateSeqObjIndicatorAreaEntry(AssessRuleConstants.ATTACH_AREA_PK, id, (Long)entryentity.getPkValue());
        }
    }


    @SuppressWarnings("rawtypes")
	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // With no parent page cache, every operation is cancelled before super sees it, whatever
        // its key.
        if (ObjectUtils.isEmpty(getParentViewPageCache())){
            args.setCancel(true);
            return;
        }
        FormOperate source = (FormOperate)args.getSource();
        // 分组Id
        Object indicatorGroup = getView().getFormShowParameter().getCustomParam("indicatorgroup");
        IndicatorGroupApplicationService indicatorService = new IndicatorGroupApplicationService();
        switch (source.getOperateKey()) {
            case "addindicator":
                // 校验
                if (indicatorService.isProcessOrDistrActevalObj(indicatorGroup)){
                    getView().showErrorNotification(ResManager.loadKDString("存在制定对象引用了该“分组”并已启动或完成了指标制定，不支持添加指标。", "AttachAreaInstanceEdit_1", "opmc-epa-formplugin"));
                    args.setCancel(true);
                    return;
                }
                break;
            case "deleteindicator":
                if (indicatorService.isProcessOrDistrActevalObj(indicatorGroup)){
                    getView().showErrorNotification(ResManager.loadKDString("存在制定对象引用了该“分组”并已启动或完成了指标制定，不支持删除指标。", "AttachAreaInstanceEdit_2", "opmc-epa-formplugin"));
                    args.setCancel(true);
                    return;
                }
                IEntryOperate entryOperate = (IEntryOperate)this.getModel();
                EntryGrid entryGrid = this.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                // 所选指标是否被制定对象引用
                boolean flag = false;
                // The scan stops at the first selected row found to be referenced. The result only
                // chooses which confirmation text is shown.
                for (int selectRow : selectRows) {
                    DynamicObject entryentity = entryOperate.getEntryRowEntity("entryentity", selectRow);
                    if (indicatorService.queryObjIndicatorAreaEntry(AssessRuleConstants.ATTACH_AREA_PK, entryentity)){
                        flag = true;
                        break;
                    }
                }
                if (flag){
                    // 删除提示
                    getView().showConfirm(ResManager.loadKDString("删除后，引用了该分组的制定对象对应的指标也将被删除，确定删除？", "AttachAreaInstanceEdit_3", "opmc-epa-formplugin"),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("DELETEROW", this));
                    // Both branches cancel the operation, so no row is deleted here. Deletion
                    // waits for the DELETEROW confirmation, and super still runs afterwards with
                    // the cancel flag set.
                    args.setCancel(true);
                }else{
                    getView().showConfirm(ResManager.loadKDString("指标“删除”后将无法恢复， 确定删除？", "AttachAreaInstanceEdit_4", "opmc-epa-formplugin"),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("DELETEROW", this));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
        super.beforeDoOperation(args);
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "DELETEROW":
                // 删除行
                if(MessageBoxResult.Yes == messageBoxClosedEvent.getResult()){
                    IEntryOperate MODEL = (IEntryOperate)this.getModel();
                    EntryGrid entryGrid = this.getControl("entryentity");
                    // The selected rows are read again when the dialog closes, so the deletion
                    // uses the selection at that moment. Rows are removed, the record is saved
                    // through invokeSaveOp, and then donothing_deleteindicator and refresh are
                    // invoked in that order.
                    int[] selectRows = entryGrid.getSelectRows();
                    MODEL.deleteEntryRows("entryentity", selectRows);
                    this.invokeSaveOp();
                    this.getView().invokeOperation("donothing_deleteindicator");
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "closeView":
                // 关闭视图
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()){
                    // A Yes on a closeView confirmation closes the grandparent view and pushes
                    // that action to it through sendFormAction.
                    this.getView().getParentView().getParentView().close();
                    this.getView().sendFormAction(this.getView().getParentView().getParentView());
                }
                break;
        }
    }

    @Override
	public void closedCallBack(ClosedCallBackEvent event) {
    	
    	super.closedCallBack(event);
    	String actionId = event.getActionId();
		Object returnData = event.getReturnData();
		// When a form closed with action addindicator returns data, the addindicator operation
		// runs again with the variable systeminvoke set to "true". A null return ends here. The
		// re-run passes through beforeDoOperation again, group check included.
		if(HRStringUtils.equals(actionId, "addindicator")) {
			if(returnData == null){
                return;
            }
			// 添加指标
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("systeminvoke", "true");
			this.getView().invokeOperation("addindicator", operateOption);
		}
	}

	@Override
	protected String getIndicatorPageId() {
		return "epa_attachareaind";
	}
	@Override
	protected Long getTaskId() {
		// taskId may arrive as a String or a Long, and an empty value gives null. A String is
		// parsed with Long.parseLong, which throws NumberFormatException on non-numeric text.
		Object taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
		if(ObjectUtils.isEmpty(taskId)) {
			return null;
		}else {
			long aLong = 0;
			if (taskId instanceof String){
				aLong = Long.parseLong((String) taskId);
			}else{
				aLong = (Long) taskId;
			}
			return aLong;
		}
	}

}
