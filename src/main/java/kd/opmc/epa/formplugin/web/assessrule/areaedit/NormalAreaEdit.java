/*
 * Drives a form that shows a KPI area in normal mode, built from the config named by the confid
 * parameter. loadCustomControlMetas draws the area controls from that config. afterCreateNewData
 * copies the config's score, weight and description into the model and sets precision, and
 * afterBindData picks whether score or weight is shown from the parent form's scoring method. The
 * editarea and view operations open epa_normalconf with the parent's scoring settings and this
 * form's own parameters, and a Long returned from it is passed on through setReturnData.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * @description: 普通模式下打开评KPI评分维度的配置
 */
public class NormalAreaEdit extends MiddleAreaParentEdit {
    /**
     * Control keys used by the visibility and metadata calls; the first two also name model fields
     * set in afterCreateNewData.
     */
    private static final String WEIGHT_FIELD = "weightfield";
    private static final String AREA_SCORE = "areascore";
    private static final String SCORE_LAB = "scorelab";
    private static final String WEIGHT_LAB = "weightlab";


    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        //获取需要绘制的模板
        Long confId=(Long) formShowParameter.getCustomParam("confid");

        AssessRuleApplicationService assessRuleAppService=new AssessRuleApplicationService();
        DynamicObject conf = assessRuleAppService.queryNormalConfigByPk(confId);

        // The area is drawn from the same config that afterCreateNewData reads again by the same
        // id.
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
        DynamicObject conf = assessRuleAppService.queryNormalConfigByPk(confId);

        DynamicObject model = this.getModel().getDataEntity();
        //赋值
        model.set("areascore",conf.get("areascore"));
        // The config's weight value goes into the weightfield field, not into a field named
        // weight.
        model.set("weightfield",conf.get("weight"));
        model.set("description",conf.get("description"));

        //更新精度
        this.getView().updateControlMetadata(AREA_SCORE,DrawAreaUtils.getPcScItemMap(formShowParameter));
        // The same map from getPcScItemMap is applied to areascore, weight and weightfield, so all
        // three get one precision setting.
        this.getView().updateControlMetadata("weight",DrawAreaUtils.getPcScItemMap(formShowParameter));
        this.getView().updateControlMetadata(WEIGHT_FIELD,DrawAreaUtils.getPcScItemMap(formShowParameter));

        //按照计算方式设定是否显示维度满分：仅求和方式显示
        ScoreCalcWayEnum scoreCalcWayEnum = ScoreCalcWayEnum.getScoreCalcWay((String) formShowParameter.getCustomParam("scorecalcway"));

        // Only the SUM scoring method shows the area full score here; any value that does not map
        // to SUM hides it.
        Boolean isShowAreaScore= ScoreCalcWayEnum.SUM==scoreCalcWayEnum;

        this.getView().setVisible(isShowAreaScore,new String[]{AREA_SCORE});



    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IFormView parentView = this.getView().getParentView();
        // Without a parent view none of these toggles run, and the controls keep the visibility
        // set so far.
        if (parentView!=null){
            String scoreCalcWay=parentView.getModel().getDataEntity().getString("scorecalcway");


            // WEIGHT shows only the weight label and field, AVG_WEIGHT hides both pairs, and any
            // other value, including SUM, shows only the score pair.
            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)){
                this.getView().setVisible(Boolean.FALSE,new String[]{SCORE_LAB, AREA_SCORE});
                this.getView().setVisible(Boolean.TRUE,new String[]{WEIGHT_LAB, WEIGHT_FIELD});
            }else if (ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)){
                this.getView().setVisible(Boolean.FALSE,new String[]{SCORE_LAB, AREA_SCORE,WEIGHT_LAB, WEIGHT_FIELD});
            }else {
                this.getView().setVisible(Boolean.TRUE,new String[]{SCORE_LAB, AREA_SCORE});
                this.getView().setVisible(Boolean.FALSE,new String[]{WEIGHT_LAB, WEIGHT_FIELD});
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();

        //编辑可视化评估维度配置
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // Both operations open the same config form, and view differs only by view status; both
        // take the id from getConfId, so outside confedit mode viewing also works on a copied
        // config.
        if ("editarea".equals(key)||"view".equals(key)){
            BaseShowParameter confShowParam = DrawAreaUtils.getConfShowParam("epa_normalconf",getConfId(formShowParameter),new CloseCallBack(this,"epa_normalconf"));
            // A parent view is required here, because its model supplies the scoring method, the
            // score system and the mapping switch.
            DynamicObject assessFormDynObj = this.getView().getParentView().getModel().getDataEntity();
            String scoreCalcWay = assessFormDynObj.getString("scorecalcway");

            confShowParam.setCustomParam("scorecalcway", scoreCalcWay); //评估计算方式
            // The area-weight mapping switch and the score system id are passed only for the
            // weight-based methods; for SUM the popup gets neither.
            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)||ScoreCalcWayEnum.AVG_WEIGHT.getValue().equals(scoreCalcWay)){
                String  consistentWithArea=assessFormDynObj.getString("consistentwitharea");

                confShowParam.setCustomParam("consistentwitharea", consistentWithArea); //维度权重--评分系统对应关系
                confShowParam.setCustomParam("scoresystem", assessFormDynObj.getLong("scoresystem.id")); //评分系统
            }

            // These settings are forwarded unchanged from this form's own show parameters, so the
            // popup sees what the caller passed in.
            confShowParam.setCustomParam("evalway", formShowParameter.getCustomParam("evalway"));    //评估方式
            confShowParam.setCustomParam("numaccuracy", formShowParameter.getCustomParam("numaccuracy")); //数值精度
            confShowParam.setCustomParam("limitmaxratio", formShowParameter.getCustomParam("limitmaxratio")); //是否限制最大值
            confShowParam.setCustomParam("evasumlimit", formShowParameter.getCustomParam("evasumlimit")); //合计是否足额分配
            confShowParam.setCustomParam("areaweightctrl", formShowParameter.getCustomParam("areaweightctrl")); //权重满分分配的维度-权重
            confShowParam.setCustomParam("areascorectrl", formShowParameter.getCustomParam("areascorectrl")); //权重满分分配的维度-满分分配
            confShowParam.setCustomParam("indweightctrl", formShowParameter.getCustomParam("indweightctrl")); //权重满分分配的指标-权重
            confShowParam.setCustomParam("indscorectrl", formShowParameter.getCustomParam("indscorectrl")); //权重满分分配的指标-满分分配
            // The full score comes from the parent's score system and is passed for every scoring
            // method.
            BigDecimal maxScore= assessFormDynObj.getBigDecimal("scoresystem.maxscore");

            confShowParam.setCustomParam("maxScore", maxScore); //评分系统满分
            confShowParam.setCustomParam("hasnotscore", formShowParameter.getCustomParam("hasnotscore")); //是否对不能评分指标给分，传给记录页面的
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
        // Each call outside confedit mode requests another copy through copyNormalConfigByPk, so
        // every editarea or view click makes one.
        Long confId=(Long) formShowParameter.getCustomParam("confid");
        if ("confedit".equals(formShowParameter.getCustomParam("conftype"))){
            return confId;
        }

        AssessRuleApplicationService assessRuleAppService=new AssessRuleApplicationService();
        return assessRuleAppService.copyNormalConfigByPk(confId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data is ignored. Otherwise the value must be a Long for the cast to succeed,
        // and it is stored under the editarea key through the inherited setReturnData.
        if (returnData!=null){
            if ("epa_normalconf".equals(actionId)){
                setReturnData("editarea",(Long)returnData);
            }
        }



    }




}
