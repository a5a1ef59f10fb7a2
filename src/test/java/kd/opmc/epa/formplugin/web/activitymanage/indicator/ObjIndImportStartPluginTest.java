/*
 * The indicator import of an evaluation object, opened from its single indicator page: the
 * template with one sheet per indicator area is downloaded; an uploaded file without data is
 * refused, and one with data in an area's sheet is checked and counted for the import.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Scanner;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ObjIndImportStartPluginTest {

    /** The launcher's upload of a file holding that content to the page's attachment panel. */
    private static String upload(ConsoleLauncher start, String name, byte[] content) throws IOException {
        Path dir = Files.createTempDirectory("indicators");
        dir.toFile().deleteOnExit();
        Path file = Files.write(dir.resolve(name), content);
        file.toFile().deleteOnExit();
        return start.execute("upload fileupload " + file);
    }

    @Test
    void downloadsTemplateAndChecksUploadedFile() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/assignindicator/indicator.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 10");
        start.execute("open epa_indicatormsg taskId=3000000301 pkId=3000000101");
        start.execute("page epa_indicator_single");
        start.execute("click imptlap1");
        FormView view = start.getCurrent();
        assertEquals("epa_objindimportstart", view.getFormId());
        start.execute("click btndowntpl");
        List<String> messages = view.getMessages();
        String template = messages.get(messages.size() - 1).substring("download: ".length());
        FileService files = FileServiceFactory.getAttachmentFileService();
        try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(files.download(template)))) {
            assertEquals("KPI", book.getSheetAt(0).getSheetName());
            upload(start, "empty.xls", files.download(template));
            assertTrue(String.join("\n", messages).contains("文件中没有与模板区域同名且有数据的工作表。"));

            book.getSheetAt(0).createRow(2).createCell(0).setCellValue("Sales");
            ByteArrayOutputStream filled = new ByteArrayOutputStream();
            book.write(filled);
            assertTrue(upload(start, "filled.xls", filled.toByteArray()).contains("lblfilename1: Text=filled.xls"));
        }
        assertEquals("新增", ((Label) view.getControl("lblimporttype")).getText());
        assertEquals(1, ((Number) view.getModel().getValue("totalrow")).intValue());
    }
}
