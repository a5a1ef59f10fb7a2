/*
 * The preset permission of content areas at a node: one entry per selected area of the assessment
 * form with one entry per field of its configuration. Areas are shown as their preset says and may
 * be edited at flow nodes before result confirmation; a field is required where its definition
 * says so and it may be edited.
 */
package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.opmc.epa.business.domain.permission.utils.PermissionAreaMap;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;

/**
 * Static helpers only; the private constructor stops instances.
 */
public class ContentAreaUtils {

    /**
     * Setting codes for display, update and required, paired with the Boolean flags of each entry.
     */
    private static final String ON = "10";
    private static final String OFF = "20";

    /**
     * Assessment nodes whose areas and fields are never editable, whatever the permission map
     * says.
     */
    private static final List<Long> READ_ONLY_NODES = Arrays.asList(PassNodeConstants.CONFIRM_PERFRESULT,
            PassNodeConstants.EVALUATION_COMPLETED);

    private ContentAreaUtils() {
    }

    public static void processOthersArea(List<ContentAreaEntry> areaEntries, DynamicObjectCollection areaRows,
            Long assessNodeId, AreaCollBO areaCollBO, Long flowNodeId, Long nodeTypeId) {
        // Both display maps are empty, so every display comes from the permission map. The Long
        // ids are unboxed for the overload, so a null flow node or node type id throws
        // NullPointerException.
        processOthersArea(areaEntries, areaRows, assessNodeId, areaCollBO, flowNodeId, nodeTypeId, new HashMap<>(0),
                new HashMap<>(0));
    }

    /**
     * Adds the preset entries of the areas to the list, numbered after those in it. The maps may hold
     * given displays (Boolean) of areas by configuration id and of fields by field id.
     */
    public static void processOthersArea(List<ContentAreaEntry> areaEntries, DynamicObjectCollection areaRows,
            Long assessNodeId, AreaCollBO areaCollBO, long flowNodeId, long nodeTypeId,
            HashMap<Object, Object> areaDisplays, HashMap<Object, Object> fieldDisplays) {
        // Editing needs a real node type (non-zero) and an assessment node outside the read-only
        // list.
        boolean editable = nodeTypeId != 0L && !READ_ONLY_NODES.contains(assessNodeId);
        for (DynamicObject row : areaRows) {
            long areaRegId = row.getLong("areareg.id");
            long confId = row.getLong("areaconf");
            DynamicObject conf = PresetUtils.confOf(areaCollBO, confId);
            String key = MapKeyUtils.getAreaCombineKey(assessNodeId, flowNodeId, areaRegId, confId);
            // A display given for the configuration id overrides the permission map; the value
            // must be a non-null Boolean, or the cast or unboxing fails.
            boolean display = (Boolean) areaDisplays.getOrDefault(confId, PermissionAreaMap.getAreaDisplay(key));
            // An area is editable only when the node allows editing, the area is shown and the
            // permission map allows its update.
            boolean modify = editable && display && PermissionAreaMap.getAreaUpdate(key);
            ContentAreaEntry area = new ContentAreaEntry();
            area.setAreapageId(areaRegId);
            area.setAreapageInsId(confId);
            area.setAreapageInsname(areaName(row, conf));
            area.setAreaDisplay(display);
            area.setAreaModify(modify);
            area.setAreaDisplaySetting(display ? PermissionAreaMap.getAreaDisplayMapValue(key) : OFF);
            area.setAreaUpdateSetting(modify ? ON : OFF);
            // Numbering continues after entries already in the list: with two present, the next
            // gets seq 3.
            area.setSeq(areaEntries.size() + 1);
            area.setFieldEntries(fieldEntries(conf, display, modify, fieldDisplays));
            areaEntries.add(area);
        }
    }

    private static List<ContentFieldEntry> fieldEntries(DynamicObject conf, boolean areaDisplay, boolean modify,
            Map<Object, Object> fieldDisplays) {
        List<ContentFieldEntry> fields = new ArrayList<>(10);
        // An area whose configuration is not found gets an empty field list.
        if (conf == null) {
            return fields;
        }
        for (DynamicObject row : conf.getDynamicObjectCollection("entryentity")) {
            DynamicObject areaField = row.getDynamicObject("areafield");
            // Rows without a field are skipped, and seq counts only added fields, so numbers stay
            // without gaps.
            if (areaField == null) {
                continue;
            }
            // A field display given by field id overrides the area's display, so a field can be
            // shown inside a hidden area; it still cannot be edited, because modify is false
            // there.
            boolean display = (Boolean) fieldDisplays.getOrDefault(areaField.getLong("id"), areaDisplay);
            // Required only when shown, editable and flagged as must-input in the field
            // definition.
            boolean mustInput = display && modify && areaField.getBoolean("ismustinput");
            ContentFieldEntry field = new ContentFieldEntry();
            field.setAreaFieldId(areaField.getLong("id"));
            field.setAreaFieldInsId(row.getLong("id"));
            field.setAreaFieldName(areaField.getString("name"));
            field.setFieldDisplay(display);
            field.setFieldModify(display && modify);
            field.setFieldMustInput(mustInput);
            field.setFieldDisplaySetting(display ? ON : OFF);
            field.setFieldUpdateSetting(display && modify ? ON : OFF);
            field.setFieldRequiredSetting(mustInput ? ON : OFF);
            field.setSeq(fields.size() + 1);
            fields.add(field);
        }
        return fields;
    }

    private static String areaName(DynamicObject row, DynamicObject conf) {
        // The name falls back from the configuration's custom name to its name, then to the
        // registered area name.
        String name = conf == null ? null : conf.getString("areacustname");
        if (name == null || name.isEmpty()) {
            name = conf == null ? null : conf.getString("name");
        }
        return name == null || name.isEmpty() ? row.getString("areareg.name") : name;
    }
}
