/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Field tips of a form, from the same tip rows as HRCSTipServiceImpl (pbs_tipsconfig), and showing
 * them on the form's controls.
 */
package kd.opmc.pbs.business.tips;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ShowConfigTipsUtils {

    /** By field key: the tip texts of the form. */
    public static Map<String, Set<String>> getTipsByFormId(String formId) {
        Map<String, Set<String>> tips = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("pbs_tipsconfig", "fieldkey,content",
            new QFilter[]{new QFilter("formid", "=", formId)})) {
            tips.computeIfAbsent(row.getString("fieldkey"), key -> new LinkedHashSet<>(4)).add(row.getString("content"));
        }
        return tips;
    }

    /** Shows the first tip configured for the form's tip key as the text tip of the control. */
    public static void showPanelOrControlTips(IFormView view, String controlKey, String tipKey, String formId) {
        Set<String> texts = getTipsByFormId(formId).get(tipKey);
        if (texts == null || texts.isEmpty()) {
            return;
        }
        Tips tips = new Tips();
        tips.setType("text");
        tips.setContent(new LocaleString(texts.iterator().next()));
        Map<String, Object> props = new HashMap<>(2);
        props.put("tips", tips);
        view.updateControlMetadata(controlKey, props);
    }
}
