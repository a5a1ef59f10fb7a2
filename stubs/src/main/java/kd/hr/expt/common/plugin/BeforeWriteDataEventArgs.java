/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its export framework).
 */
package kd.hr.expt.common.plugin;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * The rows about to be written: per row, column index to its cell ("col", "val", "style").
 */
public class BeforeWriteDataEventArgs {

    private final List<Map<Integer, Map<String, Object>>> tplDataRows;

    private final SheetStyle sheetStyle;

    public BeforeWriteDataEventArgs(List<Map<Integer, Map<String, Object>>> tplDataRows, Workbook workbook) {
        this.tplDataRows = tplDataRows;
        this.sheetStyle = new SheetStyle(workbook);
    }

    public List<Map<Integer, Map<String, Object>>> getTplDataRows() {
        return tplDataRows;
    }

    public SheetStyle getSheetStyle() {
        return sheetStyle;
    }

    /** Makes cell styles in the workbook being written. */
    public static class SheetStyle {

        private final Workbook workbook;

        SheetStyle(Workbook workbook) {
            this.workbook = workbook;
        }

        /** A style showing numbers with that many decimals, built on the given style when asked. */
        public CellStyle buildNewStyle4DecimalFormat(CellStyle baseStyle, boolean fromBase, int scale) {
            CellStyle style = workbook.createCellStyle();
            if (fromBase) {
                style.cloneStyleFrom(baseStyle);
            }
            String format = scale > 0 ? "0." + StringUtils.repeat('0', scale) : "0";
            style.setDataFormat(workbook.createDataFormat().getFormat(format));
            return style;
        }
    }
}
