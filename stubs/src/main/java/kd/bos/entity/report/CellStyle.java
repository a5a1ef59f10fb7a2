/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * The style of one grid cell, by row and field key.
 */
package kd.bos.entity.report;

public class CellStyle {

    private int row;

    private String fieldKey;

    private String foreColor;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }
}
