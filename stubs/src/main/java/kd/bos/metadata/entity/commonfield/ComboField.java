/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A drop-down field's metadata: its items, given under "items".
 */
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ComboField extends Field {

    private final List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
    }

    @Override
    public Map<String, Object> getSettings() {
        Map<String, Object> copy = super.getSettings();
        copy.put("items", items);
        return copy;
    }
}
