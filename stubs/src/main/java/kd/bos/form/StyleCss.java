/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.form;

public class StyleCss {
    private String width;
    private String height;

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
