/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A field editor's metadata: its settings and its field, which createControl gives under "field".
 */
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldEdit> {

    private Field field;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public boolean isFireUpdEvt() {
        return Boolean.TRUE.equals(settings.get("fireUpdEvt"));
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        set("fireUpdEvt", fireUpdEvt);
    }

    public void setLock(String lock) {
        set("lock", lock);
    }

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        set("noDisplayScaleZero", noDisplayScaleZero);
    }

    public void setQuickAddNew(boolean quickAddNew) {
        set("quickAddNew", quickAddNew);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (field != null) {
            control.put("field", field.getSettings());
        }
        return control;
    }
}
