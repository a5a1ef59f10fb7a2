/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A label's metadata.
 */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<Label> {

    public void setFontSize(int fontSize) {
        set("fontSize", fontSize);
    }

    public void setFontWeight(String fontWeight) {
        set("fontWeight", fontWeight);
    }

    public void setForeColor(String foreColor) {
        set("foreColor", foreColor);
    }

    public void setAutoTextWrap(boolean autoTextWrap) {
        set("autoTextWrap", autoTextWrap);
    }

    public void setTextAlign(String textAlign) {
        set("textAlign", textAlign);
    }
}
