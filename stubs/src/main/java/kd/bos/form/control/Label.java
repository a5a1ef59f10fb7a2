/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A label keeps the text set on it; it is clicked as a button is.
 */
package kd.bos.form.control;

public class Label extends Button {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
