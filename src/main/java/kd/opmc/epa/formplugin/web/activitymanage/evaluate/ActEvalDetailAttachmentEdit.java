/*
 * Keeps the parent evaluation-object form's attachment-count label in step with this attachment
 * sub-form. After a cancel or save operation, and whenever a child form closes back here, it gets
 * the attachment count for the parent's current record from the application service. It then
 * writes that count into the parent's attachmentap label and flushes the parent's pending actions
 * to the client. Cancel also closes this view once the label is updated.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;

public class ActEvalDetailAttachmentEdit extends HRDataBaseEdit {
    private static final String ATTACHMENT_AP = "attachmentap";
    private static final String CANCEL = "cancel";

    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        switch (operateKey) {
            //取消按钮
            case CANCEL:
                // The count is refreshed before close so the parent label reflects attachments
                // added or removed during this session.
                refreshAttachmentCount();
                this.getView().close();
                break;
            //保存按钮
            case "save":
                refreshAttachmentCount();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Refreshing before delegating to super keeps the label current whatever the closed child
        // form changed.
        refreshAttachmentCount();
        super.closedCallBack(closedCallBackEvent);
    }

    private void refreshAttachmentCount() {
        //1.刷新父页面的附件数量标签
        IFormView parentView = this.getView().getParentView();

        // The parent record's primary key is cast to Long, so the parent data entity must have a
        // Long key.
        Long actEvalObjId = (Long) parentView.getModel().getDataEntity().getPkValue();
        ActEvalObjDetailApplicationService APP_SERVICE = new ActEvalObjDetailApplicationService();
        int attchmentCount = APP_SERVICE.queryAttachmentCount(actEvalObjId);

        // The label text is changed on the parent's client side, with the count filled into {0};
        // for example, 3 attachments show "附件 (3)".
        IClientViewProxy proxy = this.getView().getParentView().getService(IClientViewProxy.class);
        //刷新标签：显示附件（n）
        proxy.setFieldProperty(ATTACHMENT_AP,"text",ResManager.loadKDString("附件 ({0})","ActEvalDetailAttachmentEdit_0",
                "opmc-epa-formplugin",attchmentCount));

        //2.刷新父页面
        this.getView().sendFormAction(parentView);
    }
}
