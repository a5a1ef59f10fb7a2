/*
 * Shows the earlier evaluations of the indicators of an area grid (entryentity) as the tip of its
 * indicator name column: per indicator, each evaluator with the score given (with its sign in the
 * plus/minus area) and the comment.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;

/**
 * Stateless helper whose one method builds a single text tip for the indctrname column of the
 * entryentity grid, from records grouped by indicator id.
 */
public class EvaluationShowCartEntryTipsUtils {

    /**
     * recordHisMap is keyed by indicator id. Grid rows whose indicator has no records are skipped.
     * If no row has any record, the method returns before touching the grid, so a tip set earlier
     * stays as it was.
     */
    public static void showGridEntryDetail(IFormView view, Map<Long, List<DynamicObject>> recordHisMap, AreaRegEnum areaReg) {
        StringBuilder content = new StringBuilder();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            List<DynamicObject> hisList = recordHisMap.get(row.getLong("indicator.id"));
            if (hisList == null || hisList.isEmpty()) {
                continue;
            }
            content.append(row.getString("indicator.indctrname")).append('\n');
            for (DynamicObject his : hisList) {
                BigDecimal soe = his.getBigDecimal("soe");
                // A missing score prints as an empty string. Otherwise the score is rounded by the
                // form's numaccuracy and scaletype, and toPlainString keeps it out of exponent
                // form, e.g. 10 rather than 1E+1.
                String score = soe == null ? "" : ObjEvaluationUtils.setScaleTypeOfFormSetting(view, soe).toPlainString();
                // Only positive scores in the plus/minus area get an explicit plus sign: 5 shows
                // as "+5", -3 keeps its own minus, and 0 shows as "0".
                if (areaReg == AreaRegEnum.PLUS_MINUS_AREA && soe != null && soe.signum() > 0) {
                    score = "+" + score;
                }
                // Each record is indented two spaces under its indicator name, e.g. "  handler :
                // +5 comment".
                content.append("  ").append(his.getString("flowrutask.handler.name")).append(" : ").append(score);
                if (HRStringUtils.isNotEmpty(his.getString("evaldesc"))) {
                    content.append(" ").append(his.getString("evaldesc"));
                }
                content.append('\n');
            }
        }
        if (content.length() == 0) {
            return;
        }
        Tips tips = new Tips();
        tips.setTitle(new LocaleString(ResManager.loadKDString("评估记录", "EvaluationShowCartEntryTipsUtils_0",
                "opmc-epa-formplugin", new Object[0])));
        tips.setType("text");
        tips.setTriggerType("hover");
        tips.setContent(new LocaleString(content.toString()));
        tips.setPlace("right");
        EntryGrid entryGrid = view.getControl("entryentity");
        // The tip is a column property, so one text listing every indicator serves the whole
        // column rather than a single row.
        entryGrid.setColumnProperty("indctrname", "tips", tips);
    }
}
