/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A panel's metadata: its settings and child controls; createControl gives them under "items".
 */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp<Container> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setDirection(String direction) {
        set("direction", direction);
    }

    public void setWrap(boolean wrap) {
        set("wrap", wrap);
    }

    public void setAlignItems(String alignItems) {
        set("alignItems", alignItems);
    }

    public void setJustifyContent(String justifyContent) {
        set("justifyContent", justifyContent);
    }

    public void setOverflow(String overflow) {
        set("overflow", overflow);
    }

    public void setBackColor(String backColor) {
        set("backColor", backColor);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("items", createControls(items));
        return control;
    }
}
