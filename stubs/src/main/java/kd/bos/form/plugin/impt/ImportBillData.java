/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: one
 * imported bill (its data and where it sits in the sheet).
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final String sheetName;
    private final int startIndex;
    private final int endIndex;

    public ImportBillData(JSONObject data, String sheetName, int startIndex, int endIndex) {
        this.data = data;
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public String getSheetName() {
        return sheetName;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }
}
