/*
 * Dialog for changing the result of an evaluation object whose confirmation status is
 * disagreement. It sets its own title, requires a level when a level scheme applies, and re-reads
 * the object's current status before saving. After a successful "confirm" operation it sends the
 * edited score, level sequence and reason back to the opening page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 修改结果页面
 */
public class ConfirmUptResultPlugin extends ConfirmUpdateTplBasePlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        LocaleString forTitle = ResManager.getLocaleString(ResManager.loadKDString("修改结果", "ConfirmUptResultPlugin_0", "opmc-epa-formplugin"), "ConfirmUptResultPlugin_0", "opmc-epa-formplugin");
        this.getView().setFormTitle(forTitle);
    }

    /**
     * The base checks run first. This level check still runs afterwards and can cancel on its own
     * and add its own error message.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String levelKey = ResManager.loadKDString("“确认等级”", "ConfirmUptResultPlugin_1", "opmc-epa-formplugin");
        mustInputValidate(args, levelKey);
    }

    /**
     * The status is read fresh from the database, so a change made elsewhere after the dialog
     * opened is still caught. An object that is already confirmed gets a "refresh the list"
     * message. Any status other than TO_BE_APPEAL is rejected.
     */
    @Override
    protected String validate() {
        Long evalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        ActivityEvaluationObjectDomainService evaluationObjectDomainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] evalObjs = evaluationObjectDomainService.queryEvalObjWithScoreById(Collections.singletonList(evalObjId));
        DynamicObject evalObj = evalObjs[0];
        if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(evalObj.get("nodestatus"))) {
            return ResManager.loadKDString("结果确认已完成，请刷新列表。", "ConfirmUptResultPlugin_2", "opmc-epa-formplugin");
        }
        if (!AssessNodeStatusEnum.TO_BE_APPEAL.getStatus().equals(evalObj.get("nodestatus"))) {
            return ResManager.loadKDString("仅支持修改确认状态为“不认同”绩效结果。", "ConfirmUptResultPlugin_3", "opmc-epa-formplugin");
        }
        // 判断人员系统账号是否已禁用
        Long personId = evalObj.getLong("person.id");
        Map<Long, Long> personIdUserIdMap = ListUtils.getBosUserIdsByPersonIds(Collections.singletonList(personId));
        Long userId = personIdUserIdMap.get(personId);
        // A disabled system account blocks the change unless the operation runs inside a workflow.
        if (!ListUtils.queryUserIsEnable(userId) && !ListUtils.isWorkFlow()) {
            this.getView().showTipNotification(ResManager.loadKDString("员工的系统账号已禁用。", "ConfirmUptResultPlugin_4", "opmc-epa-formplugin"));
            return ResManager.loadKDString("员工的系统账号已禁用。", "ConfirmUptResultPlugin_4", "opmc-epa-formplugin");
        }
        return null;
    }

    /**
     * Any successful operation clears the changed flag, so closing afterwards does not prompt.
     * Only "confirm" returns data to the parent.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        boolean success = args.getOperationResult().isSuccess();
        if (success) {
            String operateKey = args.getOperateKey();
            if ("confirm".equals(operateKey)) {
                this.returnData2ParentPage();
            }
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * The parent receives "score" (BigDecimal or null), "level" (the level sequence string from
     * the dropdown, not its name) and "reason".
     */
    private void returnData2ParentPage() {
        BigDecimal score = (BigDecimal) this.getModel().getValue("scorefield");
        String level = (String) this.getModel().getValue("levelfield");
        Object reason = this.getModel().getValue("reason");

        JSONObject resultData = new JSONObject();
        resultData.put("score", score);
        resultData.put("level", level);
        resultData.put("reason", reason);
        this.getView().returnDataToParent(resultData);
    }

}
