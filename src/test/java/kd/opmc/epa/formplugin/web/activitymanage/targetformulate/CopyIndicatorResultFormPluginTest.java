/*
 * The copy-indicator result dialog, opened as the to-be-formulated list opens it: the title and the
 * first two messages, the detail grid with every message, and the error rows downloaded as a sheet.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

/**
 * No stored data is needed: every input comes in as a custom parameter on open, so an empty JSON
 * object is loaded.
 */
class CopyIndicatorResultFormPluginTest {

    @Test
    void showsMessagesDetailAndErrorSheet() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData("{}");
        // title is shown as given; msgs is a JSON array whose entries fill the msg labels and the
        // detail grid; errorReason is a JSON array of name, number and reason objects that feeds
        // the error sheet.
        start.execute("open epa_indicatorcopyresult title=Total:3 msgs=\"[\"m1\",\"m2\",\"m3\"]\""
                + " errorReason=\"[{\"name\":\"Zhang\",\"number\":\"001\",\"reason\":\"noarea\"}]\"");
        FormView view = start.getCurrent();
        assertEquals("Total:3", ((Label) view.getControl("title")).getText());
        assertEquals("m2", ((Label) view.getControl("msg2")).getText());
        // With these inputs the group title is hidden, while the detail link and the error
        // download button are shown.
        assertFalse(view.isVisible("grouptitle"));
        assertTrue(view.isVisible("opendetail"));
        assertTrue(view.isVisible("download_error"));

        // showdetail fills the entry grid with one row per message, so row index 2 holds the third
        // message.
        start.execute("op showdetail");
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("m3", view.getModel().getValue("msg", 2));

        // The download goes out as a client action whose argument is a path starting with "/";
        // that slash is cut off before the file is read from the attachment service.
        start.execute("op download_error");
        String action = view.getClientViewProxy().getActions().get(0);
        assertTrue(action.startsWith("download /"), action);
        byte[] sheet = FileServiceFactory.getAttachmentFileService().download(action.substring("download /".length()));
        try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(sheet))) {
            // Row 0 holds the headings and row 1 the single error, whose cell 2 is its reason.
            assertEquals("noarea", book.getSheetAt(0).getRow(1).getCell(2).getStringCellValue());
        }
    }
}
