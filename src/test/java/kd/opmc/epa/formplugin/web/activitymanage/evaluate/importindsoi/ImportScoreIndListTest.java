/*
 * The export of indicator scores from the score list: rows in org, person, area and indicator
 * order, the score column rounded to the assessment form's precision and rounding type.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.importindsoi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.console.ConsoleLauncher;

class ImportScoreIndListTest {
    @Test
    void exportsScoresRoundedAsTheFormSays() throws IOException {
        // Loads the evaluating data and opens the process page; unlike the evaluator start, it
        // sets no user or grant first.
        ConsoleLauncher start = ImportStart.start();
        start.execute("child epa_objimportscoreind selectIds=[3000000101]");
        // Column order fixes the cell indexes in the sheet: person.name is listed twice, so
        // indicator.indctrname lands in cell 7 and the score iecs in cell 8.
        String shown = start.execute("export activity.number,perffilenumber,person.name,person.number,person.name,"
                + "affiliateadminorg.name,areaname,indicator.indctrname,iecs");
        // Keeps only the stored file path that follows "exported: " in the console output; (?s)
        // lets .* run across line breaks.
        String path = shown.replaceAll("(?s).*exported: (\\S+).*", "$1");
        byte[] file = FileServiceFactory.getAttachmentFileService().download(path);
        // HSSFWorkbook reads the binary .xls format; the checks below start at row 1.
        try (HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(file))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("ACT-2024", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("Sales", sheet.getRow(1).getCell(7).getStringCellValue());
            // Scores are read back as text with two decimals, even a whole value, as row 2's 90.00
            // shows.
            assertEquals("87.45", sheet.getRow(1).getCell(8).getStringCellValue());
            assertEquals("90.00", sheet.getRow(2).getCell(8).getStringCellValue());
        }
    }
}
