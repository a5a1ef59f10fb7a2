/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field {

    public void setPrecision(int precision) {
        set("precision", precision);
    }

    public void setScale(int scale) {
        set("scale", scale);
    }

    public void setDataScope(String dataScope) {
        set("dataScope", dataScope);
    }

    public void setZeroShow(boolean zeroShow) {
        set("zeroShow", zeroShow);
    }
}
