/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a panel;
 * its items are the child keys the form metadata lists for it under "items", then the child
 * controls added to it at run time (their metadata goes to the view); it keeps whether it is
 * collapsed.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Container extends Control {
    private final List<String> itemKeys = new ArrayList<>();
    private boolean collapse;

    public void addControls(List<Map<String, Object>> controls) {
        insertControls(itemKeys.size(), controls);
    }

    public void insertControls(int index, List<Map<String, Object>> controls) {
        int at = index;
        for (Map<String, Object> control : controls) {
            String key = (String) (control.get("key") != null ? control.get("key") : control.get("id"));
            getView().updateControlMetadata(key, control);
            itemKeys.add(at++, key);
        }
    }

    public void deleteControls(String... keys) {
        itemKeys.removeAll(Arrays.asList(keys));
    }

    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        JSONObject layout = getView() instanceof FormView ? ((FormView) getView()).getMeta().getJSONObject("items") : null;
        List<String> keys = layout == null || !layout.containsKey(getKey()) ? new ArrayList<>()
                : layout.getJSONArray(getKey()).toJavaList(String.class);
        keys.addAll(itemKeys);
        for (String key : keys) {
            items.add(getView().getControl(key));
        }
        return items;
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getCustomeStyles() {
        Map<String, Object> metadata = ((FormView) getView()).getControlMetas().get(getKey());
        return metadata == null ? null : (Map<String, Object>) metadata.get("style");
    }
}
