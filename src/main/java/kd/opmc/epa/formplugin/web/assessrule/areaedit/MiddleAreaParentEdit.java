/*
 * Base of the middle areas (indicator, plus/minus, attachment and custom areas) that the
 * assessment form draws one below the other. Each area knows its row (index) of the form's area
 * entry and the number of areas (size): it can move up or down only when there is an area on that
 * side. Deleting, moving or a changed configuration is handed back to the assessment form as a map
 * of opcode, index and confid, which the form applies to its area entry.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class MiddleAreaParentEdit extends HRDataBaseEdit {

    private static final String MOVE_UP = "moveareaup";

    private static final String MOVE_DOWN = "moveareadown";

    private static final String DELETE = "delarea";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object index = formShowParameter.getCustomParam("index");
        Object size = formShowParameter.getCustomParam("size");
        if (index instanceof Integer && size instanceof Integer) {
            this.getView().setVisible((Integer) index > 0, MOVE_UP);
            this.getView().setVisible((Integer) index < (Integer) size - 1, MOVE_DOWN);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if (DELETE.equals(key) || MOVE_UP.equals(key) || MOVE_DOWN.equals(key)) {
            setReturnData(key, null);
        }
    }

    /**
     * 把区域的操作返回评估表单
     * @param opCode 操作：editarea、delarea、moveareaup、moveareadown
     * @param confId 编辑后的区域配置id，无则为空
     */
    protected void setReturnData(String opCode, Long confId) {
        Map<String, Object> returnMap = new HashMap<>(4);
        returnMap.put("opcode", opCode);
        returnMap.put("index", this.getView().getFormShowParameter().getCustomParam("index"));
        if (confId != null) {
            returnMap.put("confid", confId);
        }
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }
}
