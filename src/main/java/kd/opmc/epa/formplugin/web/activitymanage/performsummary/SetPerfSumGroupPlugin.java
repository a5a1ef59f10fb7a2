/*
 * Shows an explanatory tip before binding; after any operation it returns a map to the parent and
 * closes itself.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 设置汇总分组控制插件
 */
public class SetPerfSumGroupPlugin extends HRDataBaseList {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getModel().setValue("grouptips", ResManager.loadKDString("评估对象将按指定后分组的汇总计算规则自动重新计算（如分组上无汇总规则，则自动按考核活动上的汇总规则计算），当前汇总计算出的结果将被清除。",
                "SetPerfSumGroupPlugin_0", "opmc-epa-formplugin", new Object[0]));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        Map<Object, Object> returnData = new HashMap<>(16);
        // The parent receives the transfersumgroup key only after that operation; after any other
        // operation the map is empty, and the view closes either way.
        if ("transfersumgroup".equals(operateKey)) {
            returnData.put("transfersumgroup", "");
        }
        this.getView().returnDataToParent(returnData);
        this.getView().invokeOperation("close");
    }
}
