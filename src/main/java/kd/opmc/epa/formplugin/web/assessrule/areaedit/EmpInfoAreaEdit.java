/*
 * Drives a form that shows an employee-information area. After binding, it switches between the
 * operation panel and the view panel by form status, loads the config named by the confid
 * parameter and labels the extra enabled fields. The editarea operation opens the epa_empinfoconf
 * form on the id from getConfId, and the view operation opens it on the raw confid in view status.
 * When that form closes with data, closedCallBack hands the data to this form's parent and closes
 * this form, so one value travels from the config form through this form to the parent.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.common.constants.AreaConfigConstants;

/**
 * @description:员工信息
 */
public class EmpInfoAreaEdit extends HRDataBaseEdit  implements AreaConfigConstants {

    @Override
    public void afterBindData(EventObject e) {
        super. afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // In view status the operation panel is hidden and the view panel shown; in any other
        // status only the view panel is hidden, so areaopap stays as designed.
        if (OperationStatus.VIEW==formShowParameter.getStatus()){
            this.getView().setVisible(Boolean.FALSE, new String[]{"areaopap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"areaviewap"});
        }else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"areaviewap"});
        }

        Long confId=(Long) formShowParameter.getCustomParam("confid");

        AssessRuleApplicationService assessRuleAppService=new AssessRuleApplicationService();
        DynamicObject conf = assessRuleAppService.queryEmpInfoConfigByPk(confId);

        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        int fieldSize = entryEntity.size();//如果只有三个字段，不需要处理。 因为固定字段使用静态文本，在这里不用处理
        if (fieldSize>3){
            //处理启用的字段，更新静态文本控件
            for (int i = 3; i < entryEntity.size(); i++) {
                DynamicObject fieldInfo = entryEntity.get(i);
                boolean isshow = fieldInfo.getBoolean("isshow");
                if (isshow){
                    // Entry index i is bound to the label control key plus i, so the entry at
                    // index 4 sets the text of key4; an entry with no matching control is skipped
                    // by the null check below.
                    String keyId="key"+i;
                    String fieldName = fieldInfo.getString("areafield.name");

                    Label keyLabel = this.getControl(keyId);
                    if (keyLabel!=null){
                        // The field name fills the {0} slot, so a field named Grade gives the text
                        // Grade：, and the label is then made visible; labels of entries not shown
                        // keep their designed visibility.
                        keyLabel.setText(ResManager.loadKDString("{0}：", "EmpInfoAreaEdit_0", "opmc-epa-formplugin", new Object[]{fieldName}));
                        this.getView().setVisible(Boolean.TRUE,new String[]{keyId});
                    }
                }
            }
        }


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        if ("editarea".equals(key)){
            BaseShowParameter confShowParam = DrawAreaUtils.getConfShowParam("epa_empinfoconf",getConfId(formShowParameter),new CloseCallBack(this,"epa_empinfoconf"));
            this.getView().showForm(confShowParam);
        }
        // Viewing opens the config by the incoming confid directly, without going through
        // getConfId, and in view status.
        if ("view".equals(key)){
            BaseShowParameter confShowParam = DrawAreaUtils.getConfShowParam("epa_empinfoconf",(Long)formShowParameter.getCustomParam("confid"),new CloseCallBack(this,"epa_empinfoconf"));
            confShowParam.setStatus(OperationStatus.VIEW);
            this.getView().showForm(confShowParam);
        }


    }
    /**
     * 获取弹窗需要的配置id.如果是修改可在，返回配置id。新增返回克隆配置Id
     */
    private Long getConfId(FormShowParameter formShowParameter){
        Long confId=(Long) formShowParameter.getCustomParam("confid");
        if ("confedit".equals(formShowParameter.getCustomParam("conftype"))){
            return confId;
        }

        AssessRuleApplicationService assessRuleAppService=new AssessRuleApplicationService();
        return assessRuleAppService.copyEmpInfoConfigByPk(confId);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data, as when the popup closes without returning anything, leaves this form
        // open; the actionId matches the key given to the CloseCallBack in afterDoOperation.
        if (returnData!=null){
            if ("epa_empinfoconf".equals(actionId)){
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }

        }
    }
}
