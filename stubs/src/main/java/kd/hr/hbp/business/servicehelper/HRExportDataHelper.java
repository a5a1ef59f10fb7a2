/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name:
 * writes the rows as an Excel sheet into the host's file service and gives back its path.
 */
package kd.hr.hbp.business.servicehelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import kd.bos.fileservice.FileServiceFactory;

public class HRExportDataHelper {

    public static String getExportExcelUrl(String excelName, List<Map<String, Object>> dataRows,
            List<HRExportHeadObject> heads) throws IOException {
        try (HSSFWorkbook workbook = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            Row headRow = sheet.createRow(0);
            for (int col = 0; col < heads.size(); col++) {
                headRow.createCell(col).setCellValue(heads.get(col).getName());
            }
            for (int i = 0; i < dataRows.size(); i++) {
                Row row = sheet.createRow(i + 1);
                for (int col = 0; col < heads.size(); col++) {
                    Object value = dataRows.get(i).get(heads.get(col).getKey());
                    row.createCell(col).setCellValue(value == null ? "" : String.valueOf(value));
                }
            }
            workbook.write(out);
            return FileServiceFactory.getAttachmentFileService().upload("hr/export/" + excelName + ".xls",
                    out.toByteArray());
        }
    }
}
