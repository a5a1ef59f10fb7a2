/*
 * Tips of this app's pages. The configured field tips (pbs_tipsconfig) come from the performance
 * base app's helper of the same name, which this one extends; it adds tips of list columns and
 * tips given as text.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.list.ListColumn;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

public class ShowConfigTipsUtils extends kd.opmc.pbs.business.tips.ShowConfigTipsUtils {

    /**
     * 面板或控件显示文本提示
     * @param showIcon 是否显示提示图标
     */
    public static void setPanelOrControlTips(IFormView view, String controlKey, String text, boolean showIcon) {
        Map<String, Object> props = new HashMap<>(2);
        props.put("tips", textTips(text, showIcon));
        view.updateControlMetadata(controlKey, props);
    }

    /**
     * 列表列显示配置的字段提示，提示中的{属性}取自数据
     */
    public static void showListColumnTips(ListColumn column, String fieldKey, String formId, DynamicObject dataEntity) {
        List<String> texts = IHRCSTipService.getInstance().getTips(formId, fieldKey, dataEntity);
        if (!texts.isEmpty()) {
            column.addTips(textTips(String.join("\n", texts), true));
        }
    }

    private static Tips textTips(String text, boolean showIcon) {
        Tips tips = new Tips();
        tips.setType("text");
        tips.setContent(new LocaleString(text));
        tips.setTriggerType("hover");
        tips.setShowIcon(showIcon);
        return tips;
    }
}
