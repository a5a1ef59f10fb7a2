/*
 * The preset dynamic permission of the areas the system adds to a node's content (the summary
 * information area of result confirmation): the display and update settings of an area, looked up
 * by its combined key (node, area page, area and area instance), and the flags they give.
 * Settings: "10" shown/allowed, "20" hidden/denied, "30" hidden but may be opened, "40" shown but
 * may be closed.
 */
package kd.opmc.epa.business.domain.permission.utils;

import java.util.HashMap;
import java.util.Map;

public class PermissionAreaMap {

    /** Area id to its preset display and update settings. */
    private static final Map<String, String[]> PRESETS = new HashMap<>(4);

    private static final String[] DEFAULT_SETTINGS = {"10", "10"};

    static {
        PRESETS.put("1960097310314606592", new String[]{"40", "20"});
    }

    private PermissionAreaMap() {
    }

    public static String getAreaDisplayMapValue(String key) {
        return settings(key)[0];
    }

    public static String getAreaUpdateMapValue(String key) {
        return settings(key)[1];
    }

    public static Boolean getAreaDisplay(String key) {
        return isOn(getAreaDisplayMapValue(key));
    }

    public static Boolean getAreaUpdate(String key) {
        return isOn(getAreaUpdateMapValue(key));
    }

    private static String[] settings(String key) {
        return PRESETS.entrySet().stream().filter(preset -> key != null && key.contains(preset.getKey()))
                .map(Map.Entry::getValue).findFirst().orElse(DEFAULT_SETTINGS);
    }

    private static boolean isOn(String setting) {
        return "10".equals(setting) || "40".equals(setting);
    }
}
