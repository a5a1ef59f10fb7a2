/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * The metadata of one control, as plug-ins build it for controls they add at run time: each
 * setting is kept by name, and createControl gives them as the control's metadata map.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> {

    protected final Map<String, Object> settings = new LinkedHashMap<>();

    private Style style;

    protected void set(String name, Object value) {
        settings.put(name, value);
    }

    public String getId() {
        return (String) settings.get("id");
    }

    public void setId(String id) {
        set("id", id);
    }

    public String getKey() {
        return (String) settings.get("key");
    }

    public void setKey(String key) {
        set("key", key);
    }

    public LocaleString getName() {
        return (LocaleString) settings.get("name");
    }

    public void setName(LocaleString name) {
        set("name", name);
    }

    public void setWidth(LocaleString width) {
        set("width", width);
    }

    public void setHeight(LocaleString height) {
        set("height", height);
    }

    public void setGrow(int grow) {
        set("grow", grow);
    }

    public void setShrink(int shrink) {
        set("shrink", shrink);
    }

    public void setParentId(String parentId) {
        set("parentId", parentId);
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>(settings);
        if (style != null) {
            control.put("style", style);
        }
        return control;
    }

    /** The metadata maps of child controls, in order. */
    protected static List<Map<String, Object>> createControls(List<ControlAp<?>> items) {
        List<Map<String, Object>> controls = new ArrayList<>(items.size());
        for (ControlAp<?> item : items) {
            controls.add(item.createControl());
        }
        return controls;
    }
}
