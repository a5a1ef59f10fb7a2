/*
 * After a successful confirm operation, sends the entered reason and the operation key back to the
 * parent view through returnDataToParent; other keys and failed operations return nothing.
 */
package kd.opmc.epa.formplugin.web.calibration.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;

/**
 * 校准退回模板的表单插件
 */
public class CalibrationTaskRollBackTpl extends AbstractBasePlugIn {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        // Data is returned only on success, so a confirm that fails its validation leaves the
        // parent without a result.
        if (operationResult.isSuccess()) {
            String operateKey = args.getOperateKey();
            if ("confirm".equals(operateKey)) {
                Map<String, Object> returnMap = new HashMap<>(16);
                Object reason = this.getModel().getValue("reason");
                returnMap.put("reason", reason);
                // The operation key is sent with the reason so the receiver can tell which
                // operation produced the data.
                returnMap.put("operateKey", operateKey);
                this.getView().returnDataToParent(returnMap);
            }
        }
    }

}
