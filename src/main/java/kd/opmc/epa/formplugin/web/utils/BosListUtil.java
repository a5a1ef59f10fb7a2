/*
 * Styles of list pages: the background colour of the list and the margins of its grid
 * (billlistap), pushed as control metadata.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * Each method sends only a partial metadata update for billlistap; the style map nests s, then m
 * for margin or p for padding, each holding t, r, b and l sides.
 */
public class BosListUtil {

    private static final String LIST_KEY = "billlistap";

    public static void setListBgColor(IFormView view, String color) {
        Map<String, Object> props = new HashMap<>(2);
        props.put("bc", color);
        view.updateControlMetadata(LIST_KEY, props);
    }

    /** 列表表格贴边：外边距置0 */
    public static void setGripMargin(IFormView view) {
        setGridStyle(view, false);
    }

    /** 列表表格贴边：外边距、内边距均置0 */
    public static void setGripAndMargin(IFormView view) {
        setGridStyle(view, true);
    }

    /**
     * With withPadding false only the margin is sent, so setGripMargin yields s {m {t, r, b, l all
     * "0px"}}, while true adds p with the same four zeros.
     */
    private static void setGridStyle(IFormView view, boolean withPadding) {
        Map<String, Object> style = new HashMap<>(2);
        style.put("m", sides("0px"));
        if (withPadding) {
            style.put("p", sides("0px"));
        }
        Map<String, Object> props = new HashMap<>(2);
        props.put("s", style);
        view.updateControlMetadata(LIST_KEY, props);
    }

    /**
     * Each call builds a new map, so the margin and padding values never share one instance.
     */
    private static Map<String, Object> sides(String value) {
        Map<String, Object> sides = new HashMap<>(8);
        sides.put("t", value);
        sides.put("r", value);
        sides.put("b", value);
        sides.put("l", value);
        return sides;
    }
}
