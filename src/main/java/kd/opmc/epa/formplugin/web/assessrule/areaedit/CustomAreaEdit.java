/*
 * Shows a custom area inside an assessment rule, with captions and visible fields that follow the
 * custom area configuration named by the confid parameter. Metadata loading renames the fields
 * from that configuration, new data copies its description, and binding shows one slot per
 * configured text or attachment field. The editarea and view operations open epa_customareaconf
 * modally, and the id it returns goes to setReturnData under the key editarea.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.field.TextEdit;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;

/**
 * 自定义区域编辑界面
 *
 */
public class CustomAreaEdit extends MiddleAreaParentEdit {

	/**
	 * Ten fixed slots; the text and file arrays below split them, and their order decides which
	 * slot each configured field fills.
	 */
	private static final String[] CUSTOM_AREA_ALL_FIELDS 	= {"customfield1","customfield2","customfield3","customfield8",
			"customfield5","customfield6","customfield7","customfield4","customfield9","customfield10"};	// 自定义区域所有字段
	
	private static final String[] CUSTOM_AREA_TEXT_FIELDS 	= {"customfield1","customfield2","customfield3","customfield8",
			"customfield5","customfield6","customfield7"};	// 自定义文本区域所有字段
	
	private static final String[] CUSTOM_AREA_FILE_FIELDS 	= {"customfield4","customfield9","customfield10"};	// 自定义文件区域所有字段
	
	
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
		super.loadCustomControlMetas(args);
		FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
		// 自定义区域配置ID
		Long confId = (Long) formShowParameter.getCustomParam("confid");
		AssessRuleApplicationService assessRuleAppService = new AssessRuleApplicationService();
		// Uses the raw confid here, as the later display steps do.
		DynamicObject conf = assessRuleAppService.queryCustomConfigByPk(confId);
		
		DrawAreaUtils.setCustomAreaFieldNameByConf(args, conf);	// 设置自定义区域字段名称
	}
	
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		Long confId = (Long) getView().getFormShowParameter().getCustomParam("confid");
		AssessRuleApplicationService assessRuleAppService = new AssessRuleApplicationService();
		DynamicObject conf = assessRuleAppService.queryCustomConfigByPk(confId);
		DynamicObject model = getModel().getDataEntity();
		// Copies the configuration's description onto the new record.
		model.set("description", conf.get("description"));
	}
	
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// View status swaps the operation panel for the view panel; otherwise the view panel is
		// hidden.
		if(OperationStatus.VIEW == formShowParameter.getStatus()) {	// 查看
			getView().setVisible(Boolean.FALSE, new String[] {"areaopap"});
			getView().setVisible(Boolean.TRUE, new String[] {"areaviewap"});
		} else {	// 非查看
			getView().setVisible(Boolean.FALSE, new String[] {"areaviewap"});
		}
		
		// Hides every slot first, so only the slots matched to configuration rows below end up
		// visible.
		getView().setVisible(Boolean.FALSE, CUSTOM_AREA_ALL_FIELDS);
		
		Long confId = (Long) formShowParameter.getCustomParam("confid");
		AssessRuleApplicationService assessRuleAppService = new AssessRuleApplicationService();
		DynamicObject conf = assessRuleAppService.queryCustomConfigByPk(confId);
		
		DynamicObjectCollection collection = conf.getDynamicObjectCollection("entryentity");
		// Separate counters hand out text and attachment slots in configuration order, and rows
		// with any other fieldtype take no slot. Rows text, file, text give customfield1,
		// customfield4 and customfield2, and a fourth text row gets customfield8. The arrays hold
		// seven text slots and three attachment slots.
		int textCount = 0;
		int fileCount = 0;
		for(int i=0; i < collection.size(); i++) {
			DynamicObject tmpDy = collection.get(i);
			if("1".equals(tmpDy.get("fieldtype"))) {	// 文本字段
				String number = CUSTOM_AREA_TEXT_FIELDS[textCount];
				getView().setVisible(Boolean.TRUE, new String[] {number});
				TextEdit textEdit = (TextEdit)getView().getControl(number);
				OrmLocaleValue ormLocaleValue = (OrmLocaleValue)tmpDy.get("fieldcustname");
				// Takes the caption from the row's locale value of its custom name.
				textEdit.setCaption(new LocaleString(ormLocaleValue.getLocaleValue()));
				textCount++;
			} else if("0".equals(tmpDy.get("fieldtype"))) {	// 附件字段
				String number = CUSTOM_AREA_FILE_FIELDS[fileCount];
				getView().setVisible(Boolean.TRUE, new String[] {number});
				AttachmentEdit attachmentEdit = (AttachmentEdit)getView().getControl(number);
				OrmLocaleValue ormLocaleValue = (OrmLocaleValue)tmpDy.get("fieldcustname");
				attachmentEdit.setCaption(new LocaleString(ormLocaleValue.getLocaleValue()));
				fileCount++;
			}
		}
	}
	
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// 操作标识
		String key = args.getOperateKey();
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// Both operations open the same configuration form and differ only in status.
		if ("editarea".equals(key) || "view".equals(key)) {	// 编辑区域、查看
			BaseShowParameter showParameter = new BaseShowParameter();
			showParameter.setFormId("epa_customareaconf");
			if("editarea".equals(key)) { // 编辑区域
				showParameter.setStatus(OperationStatus.EDIT);
			} else if("view".equals(key)) { // 查看
				showParameter.setStatus(OperationStatus.VIEW);
			}
			showParameter.setPkId(getConfId(formShowParameter));
			// Opened modally, with callback id epa_customarea, which closedCallBack matches on.
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this, "epa_customarea");
			showParameter.setCloseCallBack(closeCallBack);
			getView().showForm(showParameter);
		}
	}
	
	
	/**
	 * Returns confid unchanged for conftype confedit; otherwise each call copies the configuration
	 * and returns the copy's id.
	 */
	private Long getConfId(FormShowParameter formShowParameter) {
		Long confId = (Long) formShowParameter.getCustomParam("confid");
		if("confedit".equals(formShowParameter.getCustomParam("conftype"))) { // 自定义区域配置编辑
			return confId;
		} else { 	// 复制配置
			AssessRuleApplicationService assessRuleAppService = new AssessRuleApplicationService();		
			return assessRuleAppService.copyCustomConfigByPk(confId);
		}
	}
	
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		// 操作标识
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();
		// Only a non-null id from that dialog is passed on, under the key editarea.
		if (returnData != null && "epa_customarea".equals(actionId)) {
			setReturnData("editarea", (Long)returnData);
		}
	}
}
