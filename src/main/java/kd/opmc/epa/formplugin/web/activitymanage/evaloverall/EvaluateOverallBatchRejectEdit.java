/*
 * Handles the confirm button of a batch return dialog. Confirm requires a return reason of at most
 * 255 characters, passes it back to the opening form and closes the dialog. If the taskIdList
 * custom parameter is an empty JSON array, confirm does nothing; the ids themselves are not
 * otherwise read.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @desc: 批量退回
 */
public class EvaluateOverallBatchRejectEdit extends HRDataBaseEdit {
    private static final String CONFIRM = "confirm";
    private static final String REASON = "reason";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers confirm so that click receives its events.
        this.addClickListeners(CONFIRM);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(key, CONFIRM)) {
            // 获取评价任务
            String taskIdListStr = (String) this.getView().getFormShowParameter().getCustomParam("taskIdList");
            // Only whether the parsed list is empty matters here; its elements are never read.
            List<List<Long>> taskIdList = JSON.parseObject(taskIdListStr, List.class);
            if (!taskIdList.isEmpty()) {
                // 需要有退回原因
                String reason = this.getModel().getDataEntity().getString(REASON);
                // 如果没填退回原因，提示报错
                if (HRStringUtils.isEmpty(reason)) {
                    String tips = ResManager.loadKDString("请填写退回原因。", "EvaluateOverallBatchRejectEdit_0", "opmc-epa-formplugin");
                    this.getView().showTipNotification(tips);
                    return;
                }

                // 如果填写的退回原因超过255个字符
                if (reason.length() > 255) {
                    String tips = ResManager.loadKDString("“退回原因”字段输入长度超出限定范围，最大长度[0,255]。",
                            "EvaluateOverallBatchRejectEdit_1", "opmc-epa-formplugin");
                    this.getView().showTipNotification(tips);
                    this.getModel().setValue(REASON, new LocaleString(""));
                    return;
                }

                Map<String, Object> returnData = new HashMap<>(16);
                returnData.put(REASON, reason);
                // The parent gets the reason under the same key as the form field.
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }
}
