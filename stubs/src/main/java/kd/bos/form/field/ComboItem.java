/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * One item of a drop-down: id, caption and value.
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private String id;

    private LocaleString caption;

    private String value;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** As the start prints it: value:caption. */
    @Override
    public String toString() {
        return value + ":" + (caption == null ? null : caption.getLocaleValue());
    }
}
