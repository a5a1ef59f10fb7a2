/*
 * List plugin for choosing a calibration group and handing the chosen group's key back to the
 * parent form. Before any operation it reads the calibration activity named by the "calibact"
 * custom parameter and cancels the operation when that activity is completed or the lookup throws.
 * For "confirm" it also cancels when the mutex check on the focused row reports a conflict. After
 * "confirm", and on a row double-click, checkGroupStatus returns the first selected group's key
 * and closes the view only when the group is neither calibrating nor completed. "newgroup" returns
 * the string "add_group" instead and closes.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.ListRowClickEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.calibration.CalibActivityApplicationService;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActivityDataStatusEnum;
import kd.opmc.epa.business.domain.calibration.enums.CalibGroupDataStatusEnum;
import kd.opmc.epa.formplugin.web.calibration.utils.CalibUtils;

public class AddCalibGroupPlugin extends HRDataBaseList {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        try {
            if ("confirm".equals(operateKey)) {
                // A true result from the mutex check cancels the confirm, and the return skips the
                // activity lookup because the operation is already cancelled.
                if (CalibUtils.checkMutexWithCurrentUser(getView(), getFocusRowPkId(), "epa_calibgrpmemlist")) {
                    args.setCancel(true);
                    return;
                }
            }
            // The activity check runs for every operation key, not only "confirm", so a completed
            // activity blocks "newgroup" as well.
            Long calibactId = (Long) this.getView().getFormShowParameter().getCustomParam("calibact");
            CalibActivityApplicationService CALIB_ACTIVITY_APPLICATION_SERVICE = new CalibActivityApplicationService();
            DynamicObject calibActivity = CALIB_ACTIVITY_APPLICATION_SERVICE.queryCalibActivityByPkValue(calibactId);
            // The status is compared as a string against the enum's value, so a missing
            // "datastatus" simply fails the match and lets the operation continue.
            if (CalibActivityDataStatusEnum.COMPLETED.getValue().equals(calibActivity.getString("datastatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("校准活动“已结束”，不支持此操作。", "CalibActobjListPlugin_6", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } catch (Exception e) {
            this.getView().showErrorNotification(ResManager.loadKDString("校准活动“已删除”，请重新刷新页面。", "CalibActobjListPlugin_7", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("confirm".equals(operateKey)) {
            checkGroupStatus();
        } else if ("newgroup".equals(operateKey)) {
            this.getView().returnDataToParent("add_group");
            this.getView().invokeOperation("close");
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        // Cancelling the event stops the list's own double-click handling, so a double-click acts
        // as a selection routed through the same status check as "confirm".
        evt.setCancel(true);
        checkGroupStatus();
    }

    /**
     * Uses only the first selected row, so at least one row must be selected. The key goes through
     * String.valueOf before parsing so it works whatever numeric type the key is stored as. For
     * example, a selected key of 1001 is queried as 1001L.
     */
    private void checkGroupStatus() {
        Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        Long groupId = Long.parseLong(String.valueOf(primaryKeyValues[0]));
        CalibGroupApplicationService CALIB_GROUP_APPLICATION_SERVICE = new CalibGroupApplicationService();
        // groups[0] assumes the query finds the group.
        DynamicObject[] groups = CALIB_GROUP_APPLICATION_SERVICE.queryGroupById(Collections.singletonList(groupId));
        String dataStatus = groups[0].getString("datastatus");
        if (CalibGroupDataStatusEnum.CALIBING.getValue().equals(dataStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("校准组状态为“校准中”，不支持调整校准对象。", "AddCalibGroupPlugin_0", "opmc-epa-formplugin", new Object[0]));
        } else if (CalibGroupDataStatusEnum.COMPLETED.getValue().equals(dataStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("校准组状态为“已完成”，不支持调整校准对象。", "AddCalibGroupPlugin_1", "opmc-epa-formplugin", new Object[0]));
        } else {
            // The raw key is returned exactly as the list holds it, not the parsed Long.
            this.getView().returnDataToParent(primaryKeyValues[0]);
            this.getView().invokeOperation("close");
        }
    }
}
