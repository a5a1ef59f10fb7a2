/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A vector icon keeps its font class.
 */
package kd.bos.form.control;

public class Vector extends Control {

    private String fontClass;

    public String getFontClass() {
        return fontClass;
    }

    public void setFontClass(String fontClass) {
        this.fontClass = fontClass;
    }
}
