/*
 * Evaluation-object list that shows role text in the rolestatus column and adds the same push
 * operation as the cross list. For each page, beforePackageData collects the page's primary keys,
 * fetches a map from id to role text in a single call, and stores it in a thread-local.
 * packageData then runs per cell and, for rolestatus only, replaces the displayed text with that
 * row's map entry. Both hooks must run on the same thread, in that order, for the map to be found.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;

public class EvalObjList extends EvalObjBaseList {

    /**
     * 在 beforePackageData 与 packageData 之间传递评估对象的角色信息。
     */
    private static final ThreadLocal<Map<Long, String>> THREAD_LOCAL = new ThreadLocal<>();

    @Override
    public void packageData(final PackageDataEvent evt) {
        super.packageData(evt);

        final DynamicObject rowData = evt.getRowData();
        final AbstractColumnDesc source = (AbstractColumnDesc) evt.getSource();

        String fieldKey = source.getFieldKey();
        if (HRStringUtils.equals(fieldKey, "rolestatus")) {

            final Map<Long, String> roleInfoMap = THREAD_LOCAL.get();
            // A missing or empty map leaves the cell's normal text. For a row whose id is not in
            // the map, roleStatus is null, and that null is passed on as the format value.
            if (!ObjectUtils.isEmpty(roleInfoMap)) {
                final String roleStatus = roleInfoMap.get(rowData.getPkValue());

                // 调用setFormatValue设置了格式化显示值，并不会替换实际值。
                evt.setFormatValue(roleStatus);
            }
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        final DynamicObjectCollection dyColl = e.getPageData();
        // Keys are cast to Long, so a page holding another key type throws ClassCastException. For
        // example, rows 101 and 102 produce one query, and its result is a map keyed by 101 and
        // 102.
        final List<Long> idList = dyColl.stream().map(dy -> (Long) dy.getPkValue()).collect(Collectors.toList());
        final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = new ActEvalObjManageApplicationService();
        Map<Long, String> roleInfo = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjRoleInfo(idList);
        THREAD_LOCAL.set(roleInfo);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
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

        // The branches match the cross list with its own resource keys. For example, success 4 and
        // fail 0 reaches the last branch, while success 0 and fail 5 shows the tip naming only the
        // object count.
        if (pushResultBo.getFailCount() > 0 && pushResultBo.getSuccessCount() > 0) {
            final String msgTitle1 = ResManager.loadKDString("共选择数据条数：{0}，可催办评估任务：{1}，催办成功：{2}，催办失败：{3}。", "EvalObjList_0",
                    "opmc-epa-formplugin",
                    new Object[]{
                            pushResultBo.getObjCount(),
                            pushResultBo.getTaskCount(),
                            pushResultBo.getSuccessCount(),
                            pushResultBo.getFailCount()});
            getView().showMessage(msgTitle1, pushResultBo.getFailMessage(), MessageTypes.Default);
        } else if (pushResultBo.getSuccessCount() == 0L) {
            final String msgTitle2 = ResManager.loadKDString("共选择数据条数：{0}，可催办评估任务：0，催办失败。", "EvalObjList_1",
                    "opmc-epa-formplugin",
                    new Object[]{
                            pushResultBo.getObjCount()});
            getView().showTipNotification(msgTitle2);
        } else {
            final String msgTitle3 = ResManager.loadKDString("共选择数据条数：{0}，可催办评估任务：{1}，全部催办成功。", "EvalObjList_2",
                    "opmc-epa-formplugin",
                    new Object[]{
                            pushResultBo.getObjCount(), pushResultBo.getTaskCount()});
            getView().showSuccessNotification(msgTitle3);
        }
    }

    /**
     * 获取选中的行。（评估对象ID）
     *
     * @return 评估对象的IDs
     */
    private List<Long> getEvaluationObjectIds() {
        final ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // 获取到对程序有用的信息。
        return Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());
    }

}
