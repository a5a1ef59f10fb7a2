/*
 * Draws the grid of the evaluation adjustment page like the overall evaluation page's: person
 * information, the score and level before adjustment (batcs, batcl), then the adjustment columns
 * the node shows, the adjusted score (atcs) following the adjustment value (atv).
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.opmc.epa.formplugin.web.activitymanage.evaloverall.utils.EvaluteOverallDrawEntryUtil;

public class EvalAdjDrawEntryUtil extends EvaluteOverallDrawEntryUtil {

    public static void drawDynamicEntry(LoadCustomControlMetasArgs args, List<Map<String, Object>> personInfoFields,
            List<Map<String, Object>> sumAdjFields) {
        List<Map<String, Object>> fields = new ArrayList<>(sumAdjFields.size() + 3);
        fields.add(column("batcs", ResManager.loadKDString("调整前评分", "EvalAdjDrawEntryUtil_0", "opmc-epa-formplugin", new Object[0])));
        fields.add(column("batcl", ResManager.loadKDString("调整前等级", "EvalAdjDrawEntryUtil_1", "opmc-epa-formplugin", new Object[0])));
        for (Map<String, Object> adjField : sumAdjFields) {
            fields.add(adjField);
            if ("atv".equals(adjField.get("id"))) {
                fields.add(column("atcs", ResManager.loadKDString("调整后评分", "EvalAdjDrawEntryUtil_2", "opmc-epa-formplugin", new Object[0])));
            }
        }
        EvaluteOverallDrawEntryUtil.drawDynamicEntry(args, personInfoFields, fields);
    }

    private static Map<String, Object> column(String id, String name) {
        Map<String, Object> column = new HashMap<>(2);
        column.put("id", id);
        column.put("name", name);
        return column;
    }
}
