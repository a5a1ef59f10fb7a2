/*
 * Builds a custom comment area form from the custom configuration chosen by the confid parameter,
 * and saves the record automatically as values change. Plain custom fields are saved at once
 * through the save operation. Attachment fields are saved only when the number of attachments
 * changes, and then through a client callback named auto_save that comes back to clientCallBack,
 * which runs the same save.
 */
package kd.opmc.epa.formplugin.web.activity;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.EvaluteDrawEntryEntityUtils;

/**
 * 自定义评语区 编辑界面版面
 * 
 */
public class CustomAreaGroupEdit extends HRDataBaseEdit {

	private static final Log LOGGER = LogFactory.getLog(CustomAreaGroupEdit.class);
	
	/**
	 * 定义自定义区域的基础字段
	 */
	private static final String[] CUSTOM_AREA_FIELDS = {"customfield1","customfield2","customfield3","customfield5","customfield6","customfield7","customfield8"};
	/**
	 * 自定义区域附件
	 */
	private static final String[] CUSTOM_AREA_ATTACHMENT_FIELDS = {"customfield4","customfield9","customfield10"};
	
	@Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // 画面元素的配置
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        AssessActivityApplicationService ACTIVITY_SERVICE = new AssessActivityApplicationService();
        // 配置的主记录
        DynamicObject conf = ACTIVITY_SERVICE.queryCustomConfigByPk(confId);
        // 根据自定义区的配置 绘制页面元素
		EvaluteDrawEntryEntityUtils.drawCustomField(args,conf);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        
        // Fields in neither list trigger no save at all.
        List<String> validateFieldsList = Arrays.asList(CUSTOM_AREA_FIELDS);
        List<String> attachmentsList = Arrays.asList(CUSTOM_AREA_ATTACHMENT_FIELDS);
        
        if (attachmentsList.contains(name)){
        	Object oldValue = changeData.getOldValue();
            Object newValue = changeData.getNewValue();
            int oldCount = 0;
            int newCount = 0;
            // Both counts stay 0 unless the old value is a multi-basedata collection, and in that
            // case the new value is cast the same way. Going from two attachments to three gives 2
            // != 3 and queues the callback, while an edit that keeps the count at two saves
            // nothing.
            if (oldValue instanceof MulBasedataDynamicObjectCollection){
                oldCount = ((MulBasedataDynamicObjectCollection) oldValue).size();
                newCount = ((MulBasedataDynamicObjectCollection) newValue).size();
            }
            // The save is deferred to a client round trip with delay 0 instead of running inside
            // this event.
            if (oldCount != newCount) {
                // 附件数量变化时回调前端，再保存数据
                this.getView().addClientCallBack("auto_save",0);
            }
        }else if (validateFieldsList.contains(name)) {
            // 直接保存数据
            this.getView().invokeOperation("save");
        }
    }
    

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Any other callback name is ignored once super has handled it.
        if (e.getName().equals("auto_save")){
            // 自动保存
            this.getView().invokeOperation("save");
        }
    }

}
