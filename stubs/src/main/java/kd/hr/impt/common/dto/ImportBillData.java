/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its import framework).
 */
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.JSONObject;

/** One imported bill: its data by entity number and the sheet rows it was read from. */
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
}
