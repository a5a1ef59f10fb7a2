/*
 * Level statistics of the overall evaluation and adjustment pages: the number of objects at each
 * performance level of the assessment form's summary level (sumperflevel), shown as labels in the
 * panel levelstatflex and moved along when a level in the grid changes.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;

/**
 * Keeps two JSON entries in the page cache. LEVELS_CACHE is an ordered map of level value to
 * caption. COUNTS_CACHE maps level value to count, plus the key total. initLevelStatFlex or
 * initLevelStat must fill the levels before draw can show any level label. refreshLevelStat then
 * adjusts the cached counts, and every draw rebuilds the whole panel from both caches.
 */
public class LevelStatUtils {

    /**
     * Key of the statistics panel, also used as the prefix of every label key built in draw.
     */
    private static final String FLEX = "levelstatflex";

    private static final String LEVELS_CACHE = "levelStatLevels";

    private static final String COUNTS_CACHE = "levelStatCounts";

    private static final String TOTAL = "total";

    /**
     * 取任务评估表单的汇总业绩等级（缓存sumperflevel，无等级时为0），无等级时隐藏统计面板
     */
    public static void initLevelStatFlex(IFormView view, Long taskId) {
        ActEvalObjDetailApplicationService appService = new ActEvalObjDetailApplicationService();
        DynamicObject assessForm = appService.queryAssessFormByTaskId(taskId);
        // Zero stands for "no summary level", whether the assessment form is missing or its
        // sumperflevel is empty. With zero, no level items are queried, the cached level map
        // becomes empty and the panel is hidden.
        long perfLevelId = assessForm == null || assessForm.getDynamicObject("sumperflevel") == null ? 0L
                : assessForm.getLong("sumperflevel.id");
        // Stored as a string, "0" when absent, under a cache key separate from the level and count
        // caches.
        view.getPageCache().put("sumperflevel", String.valueOf(perfLevelId));
        List<ComboItem> levelItems = perfLevelId == 0L ? new ArrayList<>(0) : appService.queryPerfLevelItemByLevel(perfLevelId);
        cacheLevels(view, levelItems);
        view.setVisible(!levelItems.isEmpty(), FLEX);
    }

    /**
     * @param levelItems 等级，为空时用initLevelStatFlex取得的等级
     * @param levelStatMap 各等级人数，total为总数
     */
    public static void initLevelStat(IFormView view, List<ComboItem> levelItems, Map<String, Integer> levelStatMap) {
        if (levelItems != null) {
            cacheLevels(view, levelItems);
        }
        // levelStatMap must not be null, because the HashMap copy constructor rejects null. The
        // copy is what gets cached as the current counts.
        draw(view, new HashMap<>(levelStatMap));
    }

    /**
     * 等级由oldValue改为newValue：旧等级人数减一，新等级人数加一
     */
    public static void refreshLevelStat(IFormView view, String newValue, String oldValue) {
        // With no cached counts the adjustment starts from an empty map. Moving a row from level A
        // to B then shows A as -1, B as 1 and total as 0.
        String countsJson = view.getPageCache().get(COUNTS_CACHE);
        Map<String, Integer> counts = countsJson == null ? new HashMap<>(16)
                : JSON.parseObject(countsJson, new TypeReference<HashMap<String, Integer>>() {});
        // An empty old or new value is skipped. Setting a first level only adds one, and clearing
        // a level only subtracts one. total is never changed here.
        if (HRStringUtils.isNotEmpty(oldValue)) {
            counts.put(oldValue, counts.getOrDefault(oldValue, 0) - 1);
        }
        if (HRStringUtils.isNotEmpty(newValue)) {
            counts.put(newValue, counts.getOrDefault(newValue, 0) + 1);
        }
        draw(view, counts);
    }

    private static void cacheLevels(IFormView view, List<ComboItem> levelItems) {
        // LinkedHashMap keeps the combo order, so labels appear in the order of the level items. A
        // duplicate value keeps its first position but takes the last caption.
        Map<String, String> levels = new LinkedHashMap<>(16);
        for (ComboItem item : levelItems) {
            levels.put(item.getValue(), item.getCaption().getLocaleValue());
        }
        view.getPageCache().put(LEVELS_CACHE, JSON.toJSONString(levels));
    }

    private static void draw(IFormView view, Map<String, Integer> counts) {
        view.getPageCache().put(COUNTS_CACHE, JSON.toJSONString(counts));
        String levelsJson = view.getPageCache().get(LEVELS_CACHE);
        Map<String, String> levels = levelsJson == null ? new LinkedHashMap<>(0)
                : JSON.parseObject(levelsJson, new TypeReference<LinkedHashMap<String, String>>() {});
        // A fresh panel is built on every call and replaces the control metadata, so labels never
        // pile up across refreshes.
        FlexPanelAp flex = new HRFlexPanelAp.Builder(FLEX).setDirection("row").setWrap(true).build();
        // The total label always comes first and shows 0 when the counts hold no total.
        flex.getItems().add(label(FLEX + "_" + TOTAL, ResManager.loadKDString("总数：{0}", "LevelStatUtils_0",
                "opmc-epa-formplugin", new Object[]{counts.getOrDefault(TOTAL, 0)})));
        int seq = 0;
        for (Map.Entry<String, String> level : levels.entrySet()) {
            // Labels are keyed by position (levelstatflex_0, levelstatflex_1, ...) rather than by
            // level value, and a level with no count shows 0. Counts whose key is not a cached
            // level stay in the cache but are not shown.
            flex.getItems().add(label(FLEX + "_" + seq++, level.getValue() + "：" + counts.getOrDefault(level.getKey(), 0)));
        }
        view.updateControlMetadata(FLEX, flex.createControl());
    }

    /**
     * Id and key are set to the same string.
     */
    private static LabelAp label(String key, String text) {
        LabelAp labelAp = new LabelAp();
        labelAp.setId(key);
        labelAp.setKey(key);
        labelAp.setName(new LocaleString(text));
        return labelAp;
    }
}
