/*
 * The indicator import of an evaluation object, opened from its single indicator page: the
 * template with one sheet per indicator area is downloaded; an uploaded file without data is
 * refused; one filled with two indicators is checked, counted and imported, the progress bars
 * tick to the finished step with the counts and the indicators stand in the area. In serial mode
 * a row that fails its check stops the whole file.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ObjIndImportStartPluginTest {

    /** The launcher's upload of a file holding that content to the page's attachment panel. */
    private static String upload(ConsoleLauncher start, String name, byte[] content) throws IOException {
        // The directory is registered for deletion before the file, and deleteOnExit removes
        // entries in reverse order of registration, so the file goes first and the directory is
        // empty when its turn comes.
        Path dir = Files.createTempDirectory("indicators");
        dir.toFile().deleteOnExit();
        // The file keeps the given name because the page shows it, and the caller checks for
        // "lblfilename1: Text=filled.xls" in the returned log.
        Path file = Files.write(dir.resolve(name), content);
        file.toFile().deleteOnExit();
        return start.execute("upload fileupload " + file);
    }

    /** The import page opened from the object's indicator page, as formulator 10. */
    private static ConsoleLauncher openImport() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        // The "\A" delimiter makes the whole resource one token, so next() returns the entire
        // JSON; try-with-resources closes the stream once it is loaded.
        try (InputStream in = ObjIndImportStartPluginTest.class.getResourceAsStream("/data/assignindicator/indicatorimport.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        // The user is set before the page opens, so the pages open as user 10; the launcher then
        // switches to the single indicator page and clicks the import button there.
        start.execute("user 10");
        start.execute("open epa_indicatormsg taskId=3000000301 pkId=3000000101");
        start.execute("page epa_indicator_single");
        start.execute("click imptlap1");
        // Fails early if the click did not open the import page, so later asserts do not run
        // against the wrong form.
        assertEquals("epa_objindimportstart", start.getCurrent().getFormId());
        return start;
    }

    /** The template the page downloads, its KPI sheet filled with the rows (name, weight) from row 3 on. */
    private static byte[] filledTemplate(ConsoleLauncher start, Object[]... rows) throws IOException {
        // The view is taken before the click because the download message is read from this same
        // view's message list.
        FormView view = start.getCurrent();
        start.execute("click btndowntpl");
        List<String> messages = view.getMessages();
        // The newest message is the download notice; removing the "download: " prefix leaves the
        // name that the attachment file service downloads.
        String template = messages.get(messages.size() - 1).substring("download: ".length());
        FileService files = FileServiceFactory.getAttachmentFileService();
        try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(files.download(template)))) {
            assertEquals("KPI", book.getSheetAt(0).getSheetName());
            // Row 0 holds the field keys, which fixes column 0 as the name and column 1 as the
            // weight written below.
            Row keys = book.getSheetAt(0).getRow(0);
            assertEquals("indctrname", keys.getCell(0).getStringCellValue());
            assertEquals("weight", keys.getCell(1).getStringCellValue());
            // Data starts at row index 2, so two rows land at indices 2 and 3; with no rows the
            // template is written back unchanged, which serves as the empty file.
            for (int i = 0; i < rows.length; i++) {
                Row row = book.getSheetAt(0).createRow(2 + i);
                // The casts require a String name and a Double weight, and any other type throws
                // ClassCastException.
                row.createCell(0).setCellValue((String) rows[i][0]);
                row.createCell(1).setCellValue((Double) rows[i][1]);
            }
            // The bytes are taken before try-with-resources closes the workbook.
            ByteArrayOutputStream filled = new ByteArrayOutputStream();
            book.write(filled);
            return filled.toByteArray();
        }
    }

    private static List<String> areaIndicators(ConsoleLauncher start) {
        // Switching pages changes the launcher's current view, so tests call this last; names come
        // back in entry order.
        start.execute("page epa_genareains_assign");
        return start.getCurrent().getModel().getEntryEntity("entryentity").stream()
                .map(row -> ((DynamicObject) row).getString("indctrname")).collect(Collectors.toList());
    }

    private static String text(FormView view, String label) {
        // The control must be a Label, or the cast throws.
        return ((Label) view.getControl(label)).getText();
    }

    @Test
    void importsFilledTemplateIntoArea() throws IOException {
        ConsoleLauncher start = openImport();
        FormView view = start.getCurrent();
        // The template with no rows is refused, so the filled upload that follows starts from a
        // fresh attempt.
        upload(start, "empty.xls", filledTemplate(start));
        assertTrue(String.join("\n", view.getMessages()).contains("文件中没有与模板区域同名且有数据的工作表。"));

        byte[] filled = filledTemplate(start, new Object[]{"Growth", 30.0}, new Object[]{"Service", 20.0});
        assertTrue(upload(start, "filled.xls", filled).contains("lblfilename1: Text=filled.xls"));
        assertEquals("新增", text(view, "lblimporttype"));
        // Two filled rows give a total row count of 2.
        assertEquals(2, ((Number) view.getModel().getValue("totalrow")).intValue());

        start.execute("click btnstart");
        // The import runs on the same page, and the finished panel, the stopped bar and the count
        // labels show the result, for example (2/2) with 2 succeeded and 0 failed.
        assertEquals(view, start.getCurrent());
        assertTrue(view.isVisible("flefinished"));
        assertFalse(((ProgressBar) view.getControl("progressbarap")).isRunning());
        assertEquals("(2/2)", text(view, "lblinstorevalue"));
        assertEquals("2", text(view, "lblsuccesscount1"));
        assertEquals("0", text(view, "lblfailcount1"));
        // The two imported indicators follow the area's existing Sales and Quality.
        assertEquals(Arrays.asList("Sales", "Quality", "Growth", "Service"), areaIndicators(start));
    }

    @Test
    void serialImportStopsOnFailedRow() throws IOException {
        ConsoleLauncher start = openImport();
        FormView view = start.getCurrent();
        // Sales already stands in the area, so the second row fails its check while Growth passes,
        // giving 1 success and 1 failure.
        upload(start, "filled.xls", filledTemplate(start, new Object[]{"Growth", 30.0}, new Object[]{"Sales", 20.0}));
        start.execute("click btnstart");
        assertTrue(view.isVisible("flevalidatefail"));
        assertFalse(((ProgressBar) view.getControl("progressbarapvali")).isRunning());
        assertEquals("1", text(view, "lblfailcount3"));
        assertEquals("1", text(view, "lblsuccesscount3"));
        // The area still holds only its two original indicators, so the passing Growth row was not
        // stored either.
        assertEquals(Arrays.asList("Sales", "Quality"), areaIndicators(start));
    }
}
