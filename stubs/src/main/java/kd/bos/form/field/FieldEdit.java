/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * The editor of one field (its key is the field key): it keeps its caption and must-input flag.
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private LocaleString caption;

    private boolean mustInput;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    /** The caption set on the editor, else the display name of its field, else its key. */
    public String getDisplayName() {
        LocaleString name = caption;
        if (name == null) {
            IDataEntityProperty property = getModel().getProperty(getKey());
            name = property == null ? null : property.getDisplayName();
        }
        return name == null ? getKey() : name.getLocaleValue();
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
