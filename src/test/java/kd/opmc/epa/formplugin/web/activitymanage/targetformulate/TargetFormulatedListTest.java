/*
 * The formulated list of an activity, opened in the process management page: the objects with a
 * formulated record and its start and end dates; sending an object back to its formulator checks
 * the selection (one object, formulated through a flow) before opening the roll-back dialog; reset
 * asks first and then needs the process management permission.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;

class TargetFormulatedListTest {

    @Test
    void listsFormulatedAndChecksRollBack() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/targetformulate/formulated.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 4011");
        start.execute("open epa_processmanage pkid=3000001001");
        start.execute("child epa_targetformulated activity=3000001001");
        ListView list = (ListView) start.getCurrent();
        assertEquals(2, list.getShownRows().size());
        assertEquals(MemoryStore.toDate("2024-02-01"), list.getShownRows().get(0).get("formulatestartdate"));
        assertEquals(MemoryStore.toDate("2024-03-01"), list.getShownRows().get(0).get("formulateenddate"));

        start.execute("select 0 1");
        start.execute("op rollbackhandler");
        start.execute("select 1");
        start.execute("op rollbackhandler");
        List<String> messages = list.getMessages();
        assertEquals(Arrays.asList("tip: 仅支持对单个制定对象退回制定人，请重新选择。",
                "error: Zhou Ba（P002）：该制定对象的指标由“统一派发”产生，不支持退回，建议使用“重置”功能。"),
                messages.subList(messages.size() - 2, messages.size()));
        start.execute("select 0");
        start.execute("op rollbackhandler");
        FormView dialog = start.getCurrent();
        assertEquals("epa_rollbackhandler", dialog.getFormId());
        assertEquals(3000000901L, (long) dialog.getFormShowParameter().getCustomParam("PROC_RU_ID"));
        start.execute("op confirm");
        assertEquals("error: 请选择退回的制定人。", dialog.getMessages().get(0));
        start.execute("close");

        start.execute("op reset");
        assertEquals(1, list.getConfirms().size());
        start.execute("confirm yes");
        assertEquals("error: 无“考核活动”的“执行过程管理”权限，请联系管理员。", messages.get(messages.size() - 1));
    }
}
