/*
 * Drives a form that shows the summary area of an assessment rule. After binding, it sets the
 * panels by form status, loads the summary config named by confid, and relabels the area title and
 * each shown field from that config. The editarea and view operations open epa_sumconf. Non-null
 * data returned from that form is handed to this form's parent, and then this form closes.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.common.constants.AreaConfigConstants;

/**
 * @description:汇总字段配置
 */
public class SumAreaEdit extends HRDataBaseEdit  implements AreaConfigConstants {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // View status hides the operation panel and shows the view panel; other statuses hide only
        // the view panel.
        if (OperationStatus.VIEW==formShowParameter.getStatus()){
            this.getView().setVisible(Boolean.FALSE, new String[]{"areaopap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"areaviewap"});
        }else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"areaviewap"});
        }

        Long confId=(Long) formShowParameter.getCustomParam("confid");

        AssessRuleApplicationService assessRuleAppService=new AssessRuleApplicationService();
        DynamicObject conf = assessRuleAppService.querySumConfigByPk(confId);

        //更新汇总字段的名称。1、维度名称由后端带过来的名称决定 2、信息项由前端写死，不能动
        Map<String,Object> areaNameMap=new HashMap<>(16);
        areaNameMap.put("caption", conf.get("areacustname"));
        this.getView().updateControlMetadata("lblareaname",areaNameMap);

        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        // Every entry is checked, not only those after the first three as in the employee-info
        // area; an entry with isshow false leaves its control as designed.
        for (DynamicObject fieldInfo:entryEntity){
            boolean isshow = fieldInfo.getBoolean("isshow");
            if (isshow){
                //设置名称
                Map<String,Object> fieldNameMap=new HashMap<>(16);
                fieldNameMap.put("caption",fieldInfo.get("fieldcustname"));


                // The entry's areafield number is used as the control key, so a field numbered f1
                // makes control f1 visible and sets its caption to the entry's custom field name.
                String fieldKey = fieldInfo.getString("areafield.number");
                this.getView().setVisible(Boolean.TRUE,new String[]{fieldKey});
                this.getView().updateControlMetadata(fieldKey,fieldNameMap);

            }
        }


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // Both operations take the id from getConfId, so outside confedit mode even viewing opens
        // a copy; view also sets view status.
        if ("editarea".equals(key)){
            BaseShowParameter confShowParam = DrawAreaUtils.getConfShowParam("epa_sumconf",getConfId(formShowParameter),new CloseCallBack(this,"epa_sumconf"));
            this.getView().showForm(confShowParam);
        }
        if ("view".equals(key)){
            BaseShowParameter confShowParam = DrawAreaUtils.getConfShowParam("epa_sumconf",getConfId(formShowParameter),new CloseCallBack(this,"epa_sumconf"));
            confShowParam.setStatus(OperationStatus.VIEW);
            this.getView().showForm(confShowParam);
        }




    }
    /**
     * 获取弹窗需要的配置id.如果是修改可在，返回配置id。新增返回克隆配置Id
     */
    private Long getConfId(FormShowParameter formShowParameter){
        Long confId=(Long) formShowParameter.getCustomParam("confid");
        // In confedit mode the incoming id is reused; otherwise copySumConfigByPk is called on
        // every operation.
        if ("confedit".equals(formShowParameter.getCustomParam("conftype"))){
            return confId;
        }

        AssessRuleApplicationService assessRuleAppService=new AssessRuleApplicationService();
        return assessRuleAppService.copySumConfigByPk(confId);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data leaves this form open; non-null data from epa_sumconf is returned to
        // the parent as it is, and this form closes.
        if (returnData!=null){
            if ("epa_sumconf".equals(actionId)){
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }

        }
    }
}
