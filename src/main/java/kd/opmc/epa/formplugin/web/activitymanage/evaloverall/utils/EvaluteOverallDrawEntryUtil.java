/*
 * Draws the grid (entryentity) of the overall evaluation page: the person information columns,
 * then one score column per earlier node (node1, node2... in node order) and the summary columns
 * the node shows (ose score, ole level, eval comment). Only the summary columns are editable.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;

/**
 * Builds the column layout of the entryentity grid from lists of column maps and adds it to the
 * custom control metadata. assembleToListFields first renames per-node score columns and appends
 * the summary columns; drawDynamicEntry then places the person columns ahead of those. The column
 * id alone chooses the field type: score ids and node ids become decimals, level ids become
 * combos, and everything else becomes text. Only ids listed in EDITABLE fire update events; all
 * other columns are locked.
 */
public class EvaluteOverallDrawEntryUtil {

    /** 可编辑的列：评分、等级、评语及其调整 */
    private static final List<String> EDITABLE = Arrays.asList("ose", "ole", "eval", "atv", "atcl", "ins");

    /**
     * Ids in SCORES, plus any id starting with "node", are drawn as DecimalField.
     */
    private static final List<String> SCORES = Arrays.asList("ose", "atv", "atcs", "batcs");

    /**
     * Ids in LEVELS are drawn as ComboField; any id in neither list becomes a TextField.
     */
    private static final List<String> LEVELS = Arrays.asList("ole", "atcl", "batcl");

    /**
     * 合并节点评分列与总评列，节点列依次标识为node1、node2...
     */
    public static List<Map<String, Object>> assembleToListFields(List<Map<String, Object>> evalObjNodeFields,
            List<Map<String, Object>> sumConfFields) {
        List<Map<String, Object>> fields = new ArrayList<>(evalObjNodeFields.size() + sumConfFields.size());
        for (int i = 0; i < evalObjNodeFields.size(); i++) {
            // Each node map is copied before its id is replaced, so the caller's map keeps its own
            // id. With two node fields the ids become node1 and node2.
            Map<String, Object> nodeField = new HashMap<>(evalObjNodeFields.get(i));
            nodeField.put("id", "node" + (i + 1));
            fields.add(nodeField);
        }
        // The summary maps are appended without copying, after all node columns.
        fields.addAll(sumConfFields);
        return fields;
    }

    /**
     * @param personInfoFields 人员信息列：id、name
     * @param entryFields 评分等列：id、name、mustinput
     */
    public static void drawDynamicEntry(LoadCustomControlMetasArgs args, List<Map<String, Object>> personInfoFields,
            List<Map<String, Object>> entryFields) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryentity");
        entryAp.setShowSeq(true);
        List<Map<String, Object>> columns = new ArrayList<>(personInfoFields);
        columns.addAll(entryFields);
        for (Map<String, Object> column : columns) {
            // id must be a non-null String; a null id fails at startsWith just below.
            String key = (String) column.get("id");
            String name = String.valueOf(column.get("name"));
            Field field = SCORES.contains(key) || key.startsWith("node") ? new DecimalField()
                    : LEVELS.contains(key) ? new ComboField() : new TextField();
            field.setId(key);
            field.setKey(key);
            field.setName(new LocaleString(name));
            // Only a mustinput value of Boolean.TRUE marks the field as required; a String "true"
            // or a missing value gives false.
            field.setMustInput(Boolean.TRUE.equals(column.get("mustinput")));
            EntryFieldAp entryFieldAp = new EntryFieldAp();
            entryFieldAp.setId(key);
            entryFieldAp.setKey(key);
            entryFieldAp.setName(new LocaleString(name));
            entryFieldAp.setFireUpdEvt(EDITABLE.contains(key));
            if (!EDITABLE.contains(key)) {
                // The lock covers every listed status, so non-editable columns stay read-only
                // whether the page is new, edited, viewed, submitted or audited.
                entryFieldAp.setLock("new,edit,view,submit,audit");
            }
            entryFieldAp.setField(field);
            entryAp.getItems().add(entryFieldAp);
        }
        Map<String, Object> mapEntry = new HashMap<>(4);
        mapEntry.put("id", "entryentity");
        // Only the columns part of the built control is passed on, under the grid key entryentity.
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        args.getItems().add(mapEntry);
    }
}
