/*
 * Runs the confirmation dialog for returning tasks to an earlier step: it shows a warning based on
 * the row count and returns the entered reason to the opening form. The warning wording depends on
 * the form that opened this dialog's parent. epa_formulateprocess gets the formulation wording,
 * epa_interprocess the interview wording, and any other form the evaluation wording. Confirm
 * requires activity permission and a reason of at most 255 characters, after which the reason is
 * passed to the parent and the dialog closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.utils.EvalObjUtils;

/**
 * kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist
 */
public class ReturnTaskDialogPlugin extends HRDynamicFormBasePlugin{

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // dataCount is cast to Integer and fills the {0} placeholder of the chosen message.
        Integer dadaCount =(Integer)this.getView().getFormShowParameter().getCustomParam("dataCount");
        Label tipsLab = (Label)this.getControl("tipslab");
        // The form ID is read from the parent view's show parameter, so it names the form that
        // opened the parent, one level above this dialog's direct opener.
        String parentFormId = this.getView().getParentView().getFormShowParameter().getParentFormId();
        String msg = "epa_formulateprocess".equals(parentFormId)?
                ResManager.loadKDString("已选择数据条数： {0}，退回制定后，已完成的节点和角色将按原顺序依次重新制定，确定退回？",
                        "ReturnTaskDialogPlugin_0", "opmc-epa-formplugin", new Object[]{dadaCount}):
                "epa_interprocess".equals(parentFormId)?
                        ResManager.loadKDString("已选择数据条数： {0}，退回面谈后，已完成的节点和角色将按原顺序依次重新面谈，确定退回？",
                                "ReturnTaskDialogPlugin_1", "opmc-epa-formplugin", new Object[]{dadaCount}) :
                        ResManager.loadKDString("已选择数据条数： {0}，退回评估后，已完成的节点和角色将按原顺序依次重新评估，确定退回？",
                                "ReturnTaskDialogPlugin_2", "opmc-epa-formplugin", new Object[]{dadaCount});
        tipsLab.setText(msg);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if ("confirm".equals(operateKey)) {
            // Confirm is cancelled without activity permission, before the reason is examined.
            boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
            if (!actPerm) {
                args.setCancel(true);
                return;
            }
            String reason = (String)this.getModel().getValue("reason");
            // A reason of exactly 255 characters passes; one of 256 shows the error and cancels
            // the confirm.
            if (reason.length()>255) {
                this.getView().showErrorNotification(ResManager.loadKDString("“原因”的输入长度已超出限定范围：0~255。",
                        "ReturnTaskDialogPlugin_3", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals("confirm", operateKey)) {
            String reason = (String)this.getModel().getValue("reason");
            // The parent receives the raw reason string as the returned value.
            this.getView().returnDataToParent(reason);
            this.getView().close();
        }
    }

}
