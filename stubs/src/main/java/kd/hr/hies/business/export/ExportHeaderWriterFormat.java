/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its import and export frameworks).
 */
package kd.hr.hies.business.export;

import java.util.List;
import java.util.Map;

/** The header of one template sheet: for each column key, the field paths shown under it. */
public class ExportHeaderWriterFormat {

    private final String sheetName;

    private final Map<String, List<String>> flexColumn;

    public ExportHeaderWriterFormat(String sheetName, Map<String, List<String>> flexColumn) {
        this.sheetName = sheetName;
        this.flexColumn = flexColumn;
    }

    public String getSheetName() {
        return sheetName;
    }

    public Map<String, List<String>> getFlexColumn() {
        return flexColumn;
    }
}
