/*
 * Backs the form for one indicator-type requirement row of an area assessment. It stamps the
 * instance id and the row sequence onto new data and shows or hides the score field. On save, the
 * indicator type is validated through the application service. The row's score, added to the
 * scores of the other rows in the parent's indreqentity, must not exceed the parent's area score
 * or the system maximum score held in the parent's page cache.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;

/**
 * @description:制定活动指标--制定单个区域指标单据
 */
public class AssignIndicatorGenAreaIndReqEdit extends HRDataBaseEdit {

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long instanceId = (Long) parameter.getCustomParam("instanceid");
        this.getModel().setValue("instanceid",instanceId);
        // entryseq takes the caller's current requirement count, or 0 when "indReqSize" is not
        // passed.
        Integer indReqSize = null == parameter.getCustomParam("indReqSize") ? 0: (Integer) parameter.getCustomParam("indReqSize");
        this.getModel().setValue("entryseq",indReqSize);
        // 是否能打分
        Boolean isAllowEval = (Boolean) parameter.getCustomParam("isAllowEval");
        // The score field is shown only when the caller passes isAllowEval as true.
        this.getView().setVisible(isAllowEval,"score");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (!HRStringUtils.equals("save", operateKey)) {
            return;
        }
        // 校验指标类型
        DynamicObject indicatorType = this.getModel().getDataEntity().getDynamicObject("indicatortype");
        Long instanceId  = (Long)this.getModel().getValue("instanceid");
        ActivityEvaluationObjectApplicationService APP_SERVICE = new ActivityEvaluationObjectApplicationService();
        // A non-empty message from the service means the indicator type is rejected for this
        // instance. The save is cancelled, but the score check below still runs, so a second
        // notification can also appear.
        String validateMsg = APP_SERVICE.validateAssessTableIndicatorReq(instanceId, indicatorType);
        if (!HRStringUtils.isEmpty(validateMsg)) {
            this.getView().showErrorNotification(validateMsg);
            args.setCancel(true);
        }
        this.validateScore(args);
    }

    private void validateScore(BeforeDoOperationEventArgs args) {
        String maxScoreOfSystemStr = this.getView().getParentView().getPageCache().get("maxScoreOfSystem");
        BigDecimal areaScore = null;
        // The system maximum is stored as a string in the parent view's page cache and parsed
        // here.
        BigDecimal maxScoreOfSystem = new BigDecimal(maxScoreOfSystemStr);
        DynamicObjectCollection indicatorEntry = new DynamicObjectCollection();
        // 单元测试
        if (!HRStringUtils.isEmpty((String) this.getView().getFormShowParameter().getCustomParam("isUnitTest"))) {
            areaScore = new BigDecimal("50");
        } else {
            areaScore = (BigDecimal) this.getView().getParentView()
                    .getModel().getValue("areascore");
            indicatorEntry = this.getView().getParentView()
                    .getModel().getEntryEntity("indreqentity");
        }
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // The sum leaves out the row whose primary key matches this record, so a row being edited
        // is not counted twice. For example, with sibling scores 30 and 40, the current sum is 70.
        BigDecimal currentSum = indicatorEntry.stream().filter(Objects::nonNull)
                .filter(indicator -> !indicator.getPkValue().equals(pkValue))
                .map(indicator -> indicator.getBigDecimal("score"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal indicatorScore = (BigDecimal) this.getModel().getValue("score");

        // The limit is strict: a total equal to the area score passes. With an area score of 100
        // and a current sum of 70, a score of 40 gives 110 and is cancelled, while 30 gives
        // exactly 100 and goes on to the system-maximum check.
        if (currentSum.add(indicatorScore).compareTo(areaScore) > 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("设置的指标类型分值不能超过区域分值", "AssignIndicatorGenAreaIndReqEdit_0",
                    "opmc-epa-formplugin", new Object[0]));
        } else {
            this.validateMaxScoreSystem(args, maxScoreOfSystem, currentSum, indicatorScore);
        }
    }

    /**
     * Reached only when the area-score check passed. The same total is compared against the system
     * maximum, so with a maximum of 80, a total of 90 is cancelled and the notification shows 80
     * in its placeholder.
     */
    private void validateMaxScoreSystem(BeforeDoOperationEventArgs args, BigDecimal maxScoreOfSystem, BigDecimal currentSum, BigDecimal indicatorScore) {
        if (currentSum.add(indicatorScore).compareTo(maxScoreOfSystem) > 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("设置的指标类型分值不能超过分制最高基准分{0}", "AssignIndicatorGenAreaIndReqEdit_1",
                    "opmc-epa-formplugin", new Object[] {maxScoreOfSystem}));
        }
    }


}
