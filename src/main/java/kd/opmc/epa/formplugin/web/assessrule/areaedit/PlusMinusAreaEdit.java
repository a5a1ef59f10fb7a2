/*
 * Drives a form that shows an area in plus/minus scoring mode, built from the config named by the
 * confid parameter. loadCustomControlMetas draws the area controls from that config.
 * afterCreateNewData sets the panels by form status and copies the config's description into the
 * model. The editarea and view operations open epa_plusminusconf with three of this form's
 * parameters, and a Long returned from it is passed on through setReturnData.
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
 * @description: 加扣分模式下打开评估维度的配置
 */
public class PlusMinusAreaEdit extends MiddleAreaParentEdit {


    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        //获取需要绘制的模板
        Long confId=(Long) formShowParameter.getCustomParam("confid");

        AssessRuleApplicationService assessRuleAppService=new AssessRuleApplicationService();
        DynamicObject conf = assessRuleAppService.queryPlusMinusConfigByPk(confId);

        // The same config is queried again in afterCreateNewData, so both methods read one record
        // by one id.
        DrawAreaUtils.drawArea(args,conf);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //判断是否是查看状态
        if (OperationStatus.VIEW==formShowParameter.getStatus()){
            this.getView().setVisible(Boolean.FALSE, new String[]{"areaopap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"areaviewap"});
        }else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"areaviewap"});
        }

        Long confId=(Long) formShowParameter.getCustomParam("confid");

        AssessRuleApplicationService assessRuleAppService=new AssessRuleApplicationService();
        DynamicObject conf = assessRuleAppService.queryPlusMinusConfigByPk(confId);

        DynamicObject model = this.getModel().getDataEntity();
        //赋值
        model.set("description",conf.get("description"));

    }



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();

        //编辑可视化评估维度配置
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // View differs from editarea only by view status; both take the id from getConfId, so
        // outside confedit mode viewing opens a copy too.
        if ("editarea".equals(key)||"view".equals(key)){
            BaseShowParameter confShowParam = DrawAreaUtils.getConfShowParam("epa_plusminusconf",getConfId(formShowParameter),new CloseCallBack(this,"epa_plusminusconf"));

            // Only scorecalcway, evalway and numaccuracy are forwarded, and they are taken from
            // this form's own parameters rather than the parent's model.
            confShowParam.setCustomParam("scorecalcway",formShowParameter.getCustomParam("scorecalcway"));  //评估计算方式，回传
            confShowParam.setCustomParam("evalway",formShowParameter.getCustomParam("evalway"));    //评估方式
            confShowParam.setCustomParam("numaccuracy",formShowParameter.getCustomParam("numaccuracy")); //数值精度

            if ("view".equals(key)){
                confShowParam.setStatus(OperationStatus.VIEW);
            }
            this.getView().showForm(confShowParam);
        }

    }

    /**
     * 获取弹窗需要的配置id.如果是修改可在，返回配置id。新增返回克隆配置Id
     */
    private Long getConfId(FormShowParameter formShowParameter){
        Long confId=(Long) formShowParameter.getCustomParam("confid");
        // Outside confedit mode each call asks copyPlusMinusConfigByPk for a new copy's id.
        if ("confedit".equals(formShowParameter.getCustomParam("conftype"))){
            return confId;
        }

        AssessRuleApplicationService assessRuleAppService=new AssessRuleApplicationService();
        return assessRuleAppService.copyPlusMinusConfigByPk(confId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data is ignored. Otherwise the value must be a Long for the cast to succeed,
        // and it is stored under the editarea key.
        if (returnData!=null){
            if ("epa_plusminusconf".equals(actionId)){
                setReturnData("editarea",(Long)returnData);
            }
        }

    }

}
