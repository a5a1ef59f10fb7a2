/*
 * Fills the copy-indicator popup with two counts. The first is how many evaluated objects were
 * selected, read from the JSON id list in the selectIds custom parameter. The second is how many
 * of those already have an indicator range configured. The tips area is hidden when none have one,
 * and without selectIds nothing is filled in.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;

/**
 *@description 复制引入指标区间弹窗插件
 */
public class CopyIndicatorF7FormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String selectIdsObj = (String)formShowParameter.getCustomParam("selectIds");
        if (selectIdsObj != null) {
            // fastjson parses into a raw List, so the elements are whatever numeric type the JSON
            // produced, not necessarily Long.
            List<Long> selectIdList = JSON.parseObject(selectIdsObj, List.class);
            // 选择被考核对象个数统计
            Label selected = this.getControl("selected");
            selected.setText(String.valueOf(selectIdList.size()));

            ActivityEvaluationObjectApplicationService APPLICATION_SERVICE = new ActivityEvaluationObjectApplicationService();
            // 统计已配置指标区间的考核对象个数
            Set<Long> haveIds = APPLICATION_SERVICE.checkHaveIndicatorArea(selectIdList);
            Label have = this.getControl("have");
            have.setText(String.valueOf(haveIds.size()));
            // 没有已配置指标区间的考核对象时，隐藏提示
            if (haveIds.size() == 0) {
                this.getView().setVisible(false, "showtips");
            }
        }

    }

}
