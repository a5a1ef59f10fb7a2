/*
 * Shows an attachment area inside an assessment rule, built from the attachment configuration
 * whose id arrives as the confid custom parameter. Control metadata is drawn from that
 * configuration before the form loads, new data takes its description, and the operation and view
 * panels switch on the form's status. The editarea and view operations open the epa_attachconf
 * form, and the id it returns on close goes to setReturnData under the key editarea.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;

/**
 * 附件区域编辑界面
 *
 */
public class AttachAreaEdit extends MiddleAreaParentEdit {
	
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
		super.loadCustomControlMetas(args);
		FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
		// 附件区域配置ID
		Long confId = (Long) formShowParameter.getCustomParam("confid");
		AssessRuleApplicationService assessRuleAppService = new AssessRuleApplicationService();
		DynamicObject conf = assessRuleAppService.queryAttachConfigByPk(confId);
		
		DrawAreaUtils.drawArea(args, conf);	// 绘制区域
	}
	
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// In view status the operation panel gives way to the view panel; otherwise only the view
		// panel is hidden.
		if(OperationStatus.VIEW == formShowParameter.getStatus()) {
			getView().setVisible(Boolean.FALSE, new String[] {"areaopap"});
			getView().setVisible(Boolean.TRUE, new String[] {"areaviewap"});
		} else {
			getView().setVisible(Boolean.FALSE, new String[] {"areaviewap"});
		}
		
		Long confId = (Long) formShowParameter.getCustomParam("confid");
		AssessRuleApplicationService assessRuleAppService = new AssessRuleApplicationService();
		DynamicObject conf = assessRuleAppService.queryAttachConfigByPk(confId);
		DynamicObject model = getModel().getDataEntity();
		// Copies the configuration's description onto the freshly created record.
		model.set("description", conf.get("description"));
	}
	
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// 操作标识
		String key = afterDoOperationEventArgs.getOperateKey();
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		if ("editarea".equals(key)) { // 编辑区域
			BaseShowParameter confShowParam = DrawAreaUtils.getConfShowParam("epa_attachconf", 
					getConfId(formShowParameter), new CloseCallBack(this, "epa_attachconf"));
			getView().showForm(confShowParam);
		} 
		// Opens the same form as editarea, but read-only; both go through getConfId, so outside
		// confedit mode each opens a new copy.
		if("view".equals(key)) { // 查看
			BaseShowParameter confShowParam = DrawAreaUtils.getConfShowParam("epa_attachconf", 
					getConfId(formShowParameter), new CloseCallBack(this, "epa_attachconf"));
			confShowParam.setStatus(OperationStatus.VIEW);
			getView().showForm(confShowParam);
		}
	}
	
	
	/**
	 * With conftype confedit the passed id is used as is; any other value copies the configuration
	 * and returns the copy's id, so every call outside that mode makes a fresh copy.
	 */
	private Long getConfId(FormShowParameter formShowParameter) {
		Long confId = (Long) formShowParameter.getCustomParam("confid");
		if("confedit".equals(formShowParameter.getCustomParam("conftype"))) {	// 配置编辑
			return confId;
		} else {	// 复制配置
			AssessRuleApplicationService assessRuleAppService = new AssessRuleApplicationService();
			return assessRuleAppService.copyAttachConfigByPk(confId);
		}
	}
	
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// 操作标识
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		// Only a non-null id from the epa_attachconf dialog is stored; closing it without a result
		// changes nothing.
		if (returnData != null && "epa_attachconf".equals(actionId)) {
			setReturnData("editarea", (Long)returnData); // 存储返回值
		}
	}
}
