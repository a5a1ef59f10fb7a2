/*
 * Evaluation-object list that adds a push operation to the shared base filtering. When evalobjpush
 * completes, the primary keys of the selected rows and the "activity" parameter go to
 * pushByObjIds. The counts in the returned result decide which of three messages is shown.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;

public class EvalObjCrossList extends EvalObjBaseList {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // super runs first so that the base refresh forwarding still applies. Here only
        // evalobjpush is handled; other keys fall through.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // 催办
            case "evalobjpush":
                this.evalObjPush();
                break;
            default:
                break;
        }
    }

    /**
     * 催办
     */
    private void evalObjPush() {
        final List<Long> objIds = this.getEvaluationObjectIds();
        final Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");

        final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        PushResultBo pushResultBo = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.pushByObjIds(objIds, activityId);

        // Branches by result: fail 2 and success 3 shows a message box with the failure detail.
        // Success 0 shows a tip with only the object count, whatever the fail count. Otherwise,
        // success above 0 with fail 0, shows a success notice with the object and task counts.
        if (pushResultBo.getFailCount() > 0 && pushResultBo.getSuccessCount() > 0) {
            // 部分失败时，以提示框展示失败信息
            final String msgTitle1 = ResManager.loadKDString("共选择数据条数：{0}，可催办评估任务总条数：{1}，催办成功：{2}，失败：{3}。", "EvalObjCrossList_0",
                    "opmc-epa-formplugin",
                    new Object[]{
                            pushResultBo.getObjCount(),
                            pushResultBo.getTaskCount(),
                            pushResultBo.getSuccessCount(),
                            pushResultBo.getFailCount()});
            getView().showMessage(msgTitle1, pushResultBo.getFailMessage(), MessageTypes.Default);
        } else if (pushResultBo.getSuccessCount() == 0L) {
            final String msgTitle2 = ResManager.loadKDString("共选择数据条数：{0}，可催办评估任务：0，催办失败。", "EvalObjCrossList_1",
                    "opmc-epa-formplugin",
                    new Object[]{
                            pushResultBo.getObjCount()});
            getView().showTipNotification(msgTitle2);
        } else {
            final String msgTitle3 = ResManager.loadKDString("共选择数据条数：{0}，可催办评估任务：{1}，全部催办成功。", "EvalObjCrossList_2",
                    "opmc-epa-formplugin",
                    new Object[]{
                            pushResultBo.getObjCount(), pushResultBo.getTaskCount()});
            getView().showSuccessNotification(msgTitle3);
        }
    }

    /**
     * 获取选中的行。（评估对象ID）
     * @return 评估对象的IDs
     */
    private List<Long> getEvaluationObjectIds() {
        final ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // 获取到对程序有用的信息。
        return Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());
    }

}
