/*
 * Runs a dialog that changes the evaluator. The evaluaties field is filled only through the
 * depempf7 lookup, whose pick is mapped to a user ID and validated before it is written.
 * beforeF7Select redirects any attempt to open evaluaties to a cleared depempf7 lookup.
 * afterF7Select converts the pick with getUserIdsByDepempIds and checks it with verifyUserIsValid.
 * Confirm proceeds only when EvalObjUtils.checkActivityPermission passes; after confirm, the
 * evaluator's primary key is returned to the parent and the dialog closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;

/**
 * kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist
 * 变更评估人
 */
public class ModifyEvalDialogPlugin extends HRDataBaseEdit
        implements AfterF7SelectListener, BeforeF7SelectListener {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Shows the count passed by the opening form in the count field.
        Object count = this.getView().getFormShowParameter().getCustomParam("count");
        this.getModel().setValue("count", count);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("confirm".equals(operateKey)) {
            boolean actPerm
                    = EvalObjUtils.checkActivityPermission(this.getView());
            // Without activity permission the confirm operation is cancelled before it runs.
            if (!actPerm) {
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("confirm".equals(operateKey)) {
            DynamicObject evaluator
                    = this.getModel().getDataEntity().getDynamicObject("evaluaties");
            // The parent receives only the evaluator's primary key, not the object, and the dialog
            // closes right after.
            this.getView().returnDataToParent(evaluator.getPkValue());
            this.getView().close();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // evaluaties gets only a before-F7 listener because it is never picked directly, while
        // depempf7 gets both listeners.
        BasedataEdit evalF7 = (BasedataEdit) this.getView().getControl("evaluaties");
        BasedataEdit depempF7 = (BasedataEdit) this.getView().getControl("depempf7");
        depempF7.addBeforeF7SelectListener(this);
        depempF7.addAfterF7SelectListener(this);
        evalF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        String fieldKey = ((Control) evt.getSource()).getKey();
        if ("depempf7".equals(fieldKey)) {
            // depempf7 is single-valued here, so one ID is sent to the lookup and the first
            // returned user becomes the evaluator.
            DynamicObject depemp = (DynamicObject) this.getModel().getValue("depempf7");
            ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
                    = new ActEvalObjManageApplicationService();
            // 根据部门人员取操作人员
            List<Long> userIds = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getUserIdsByDepempIds(Collections.singletonList(depemp.getLong("id")));
            List<FlowCommonResultBo> flowCommonResultBos
                    = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.verifyUserIsValid(userIds);
            // The first result with code "-1" shows its message, clears evaluaties and ends the
            // method.
            for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                if ("-1".equals(flowCommonResultBo.getCode())) {
                    this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                    this.getModel().setValue("evaluaties", null);
                    return;
                }
            }
            // For example, one pick that maps to one user with one result sets that user. A pick
            // that maps to no users, or a result count that differs from the user count, shows the
            // disabled-account error and keeps the current evaluator.
            if (CollectionUtils.isNotEmpty(userIds) && userIds.size() == flowCommonResultBos.size()) {
                // 赋值给评估人
                this.getModel().setValue("evaluaties", userIds.get(0));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("所选处理人的系统账号已禁用或已失效，请重新选择。",
                        "ModifyEvalDialogPlugin_0", "opmc-epa-formplugin"));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // Opening evaluaties is always cancelled; depempf7 is cleared and its lookup is opened in
        // its place.
        if ("evaluaties".equals(fieldKey)) {
            evt.setCancel(true);
            getModel().setValue("depempf7", null);
            BasedataEdit control = (BasedataEdit) this.getView().getControl("depempf7");
            control.click();
        } else if ("depempf7".equals(fieldKey)) {
            FormShowParameter formShowParameter = evt.getFormShowParameter();
            formShowParameter.setCustomParam("showeffect", "0");
        }
    }

}
