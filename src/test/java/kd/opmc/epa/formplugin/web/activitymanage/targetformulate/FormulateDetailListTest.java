/*
 * The formulators' task list of a node, opened from the progress page's node card: each task with
 * its handler, co-handlers and days in status; adding a formulator through the dialog (the chosen
 * users come back, the operation runs again and the list keeps its row); deleting a formulator
 * asks first and then needs the process management permission.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class FormulateDetailListTest {

    @Test
    void showsTasksAndAddsFormulatorThroughDialog() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/targetformulate/formulate.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 4011");
        start.execute("open epa_processmanage pkid=3000001001");
        start.execute("child epa_formulateprocess activity=3000001001 objectscope=3000000003");
        start.execute("close");
        ListView list = (ListView) start.getCurrent();
        assertEquals("epa_formulatedetailview", list.getBillFormId());
        Map<String, Object> row = list.getShownRows().get(0);
        assertEquals("Wang Wu", row.get("handler.name"));
        assertEquals("Zhao Liu", row.get("cohandler"));
        assertTrue(String.valueOf(row.get("duration")).matches("\\d+d"));

        start.execute("select 0");
        start.execute("op addhandler");
        FormView dialog = start.getCurrent();
        assertEquals("epa_setformulator", dialog.getFormId());
        assertEquals(Arrays.asList(3000000942L), dialog.getFormShowParameter().getCustomParam("ROW_DATA"));
        start.execute("click handlers");
        start.execute("select 1");
        start.execute("op returndata");
        start.execute("op confirm");
        assertTrue(dialog.isClosed());
        assertEquals(list, start.getCurrent());
        assertEquals(1, list.getSelectedRows().size());
        assertEquals(3000000942L, list.getSelectedRows().get(0).getPrimaryKeyValue());

        start.execute("op delhandler");
        assertTrue(list.getConfirms().get(0).message.contains("删除选中的1条任务"));
        start.execute("confirm yes");
        assertEquals("error: 无“考核活动”的“执行过程管理”权限，请联系管理员。", list.getMessages().get(list.getMessages().size() - 1));
    }
}
