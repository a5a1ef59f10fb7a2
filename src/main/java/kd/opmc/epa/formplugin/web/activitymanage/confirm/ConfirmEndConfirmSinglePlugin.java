/*
 * Finishes the confirmation of one evaluation object's result from a single-record form. The
 * inherited validate hook reloads the record named by the "actevalobj" show parameter and lets it
 * through only when its node status is TERMINATE. Before any operation the confirmation level
 * field must be filled in. After a successful "confirm" operation, the score, level and reason
 * entered on the form are applied to a freshly loaded copy of the record with END_CONFIRM status.
 * A score record is also built, and both are passed to ListUtils.doEndConfirm together with the
 * view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * @Description:结束确认结果-单条
 */
public class ConfirmEndConfirmSinglePlugin extends ConfirmUpdateTplBasePlugin {


    private static final Log log = LogFactory.getLog(ConfirmEndConfirmSinglePlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The form title comes from a resource key, so it follows the user's language.
        LocaleString forTitle = ResManager.getLocaleString("结束确认绩效结果", "ConfirmEndConfirmSinglePlugin_0", "opmc-epa-formplugin");
        getView().setFormTitle(forTitle);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The quoted field label goes to the inherited mustInputValidate along with the operation
        // args.
        String levelKey = ResManager.loadKDString("“综合绩效确认等级”", "ConfirmEndConfirmSinglePlugin_1", "opmc-epa-formplugin");
        mustInputValidate(args, levelKey);
    }

    @Override
    protected String validate() {
        // The record is read again from the database by the id passed in when the form was opened,
        // so the check sees the stored status rather than anything on the form. Index 0 is read
        // without checking the length.
        Long evalObjId = (Long) getView().getFormShowParameter().getCustomParam("actevalobj");
        ActivityEvaluationObjectDomainService evalObjService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] evalObjs = evalObjService.queryEvalObjWithScoreById(Collections.singletonList(evalObjId));
        DynamicObject evalObj = evalObjs[0];
        // CONFIRMED is tested first, so an already confirmed record gets the refresh hint rather
        // than the general "terminated only" message.
        if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(evalObj.get("nodestatus"))) {
            return ResManager.loadKDString("结果确认已完成，请刷新列表。", "ConfirmEndConfirmSinglePlugin_2", "opmc-epa-formplugin");
        }
        // Any status other than TERMINATE is refused. A null return means the record may be
        // changed.
        if (!AssessNodeStatusEnum.TERMINATE.getStatus().equals(evalObj.get("nodestatus"))) {
            return ResManager.loadKDString("仅支持修改确认状态为“已终止”的绩效结果。", "ConfirmEndConfirmSinglePlugin_3", "opmc-epa-formplugin");
        }
        return null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        boolean flag = args.getOperationResult().isSuccess();
        if (flag) {
            String operateKey = args.getOperateKey();
            if ("confirm".equals(operateKey)) {
                //结束确认结果
                endConfirmHandle();
            }
            // The modified flag is cleared after every successful operation, not only "confirm",
            // so the form no longer counts as holding unsaved edits.
            getModel().setDataChanged(false);
        }
    }

    private void endConfirmHandle() {
        // The casts expect the score field to hold a BigDecimal and the level field a String.
        BigDecimal score = (BigDecimal) getModel().getValue("scorefield");
        Object reason = getModel().getValue("reason");
        String level = (String) getModel().getValue("levelfield");

        // The record is reloaded here, so the form's values are written onto current database
        // state.
        Long evalObjId = (Long) getView().getFormShowParameter().getCustomParam("actevalobj");
        ActivityEvaluationObjectDomainService evalObjService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] evaluationObjects = evalObjService.queryEvalObjWithScoreById(Collections.singletonList(evalObjId));
        DynamicObject evalObj = evaluationObjects[0];

        //更新评估对象数据
        ListUtils.updateEvalObj(evalObj, score, level, AssessNodeStatusEnum.END_CONFIRM);
        //生成确认记录
        ObjsetScoreRecordDomainService scoreRecordService = new ObjsetScoreRecordDomainService();
        // The record is moved to END_CONFIRM, but the score record is tagged with the CONFIRMING
        // node id.
        DynamicObject objsetScoreRecord = scoreRecordService.generateObjsetScoreRecord(evalObj, score, level, reason, AssessNodeStatusEnum.CONFIRMING.getNodeId());
        // Single objects are wrapped in collections because doEndConfirm takes collections of
        // records and score records.
        DynamicObjectCollection evalObjCollection = new DynamicObjectCollection();
        DynamicObjectCollection setScoreRecordCollection = new DynamicObjectCollection();
        evalObjCollection.add(evalObj);
        setScoreRecordCollection.add(objsetScoreRecord);
        //执行结束确认
        ListUtils.doEndConfirm(getView(), evalObjCollection, setScoreRecordCollection);

    }
}
