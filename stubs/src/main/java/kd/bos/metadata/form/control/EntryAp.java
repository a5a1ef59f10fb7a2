/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * An entry grid's metadata: its settings and columns; createControl gives the columns under
 * "columns" and the selection check box setting under "selchexkbox".
 */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryGrid> {

    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setShowSeq(boolean showSeq) {
        set("showSeq", showSeq);
    }

    public void setShowSelChexkbox(boolean showSelChexkbox) {
        set("selchexkbox", showSelChexkbox);
    }

    public void setMulti(boolean multi) {
        set("multi", multi);
    }

    public void setOrderAndFilter(int orderAndFilter) {
        set("orderAndFilter", orderAndFilter);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("columns", createControls(items));
        return control;
    }
}
