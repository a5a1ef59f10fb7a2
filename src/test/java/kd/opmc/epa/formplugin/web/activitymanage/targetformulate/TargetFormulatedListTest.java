/*
 * The formulated list of an activity, opened in the process management page: the objects with a
 * formulated record and its start and end dates; sending an object back to its formulator checks
 * the selection (one object, formulated through a flow) before opening the roll-back dialog, which
 * lists the flow's tasks by node and role and sends the flow back to the chosen formulator; reset
 * asks first and then needs the process management permission, refuses an object no longer
 * formulated, and sends a formulated one back to be formulated with its flow as before it started.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.TabPage;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Works the formulated list's two row operations, rollbackhandler and reset, over the formulated
 * fixture. The first test runs as user 4011. It walks the selection checks, opens the roll-back
 * dialog for row 0, and shows that confirm needs a chosen task and that reset is refused without
 * the permission. It then grants the permission, sends the object back, and checks the stored
 * task, node and object states. The second test runs as user 10 with the grant and reaches the
 * list through the process management tab. It resets one object that is not formulated and one
 * that is.
 */
class TargetFormulatedListTest {

    @Test
    void listsFormulatedAndChecksRollBack() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/targetformulate/formulated.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 4011");
        start.execute("open epa_processmanage pkid=3000001001");
        start.execute("page epa_processmanage");
        // The (int) prefix passes nodeindex as an int; this list is opened on the activity without
        // an object scope.
        start.execute("child epa_targetformulated activity=3000001001 nodeindex=(int)1");
        ListView list = (ListView) start.getCurrent();
        assertEquals(2, list.getShownRows().size());
        // MemoryStore.toDate builds the stored date value, so the comparison is against the same
        // type the row holds.
        assertEquals(MemoryStore.toDate("2024-02-01"), list.getShownRows().get(0).get("formulatestartdate"));
        assertEquals(MemoryStore.toDate("2024-03-01"), list.getShownRows().get(0).get("formulateenddate"));

        // Two rows selected trips the single-object rule, and row 1 alone is the object whose
        // indicators came from unified dispatch; both messages are then read as the last two, in
        // that order.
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
        // The dialog receives the flow run of row 0 as its PROC_RU_ID parameter and lists that
        // run's tasks, one per node and role.
        assertEquals(3000000901L, (long) dialog.getFormShowParameter().getCustomParam("PROC_RU_ID"));
        DynamicObjectCollection handlers = dialog.getModel().getEntryEntity("reportlistap");
        assertEquals(2, handlers.size());
        assertEquals("Self formulate", handlers.get(0).getString("nodename"));
        assertEquals("Employee", handlers.get(0).getString("roletype"));
        assertEquals("Wang Wu（E20）", handlers.get(0).getString("taskhandler"));
        assertEquals(3000000802L, handlers.get(1).getLong("flownodedef.id"));
        start.execute("op confirm");
        // Nothing is selected in reportlistap, so confirm stops with an error and the dialog stays
        // open; close then returns to the list with row 0 still selected.
        assertEquals("error: 请选择退回的制定人。", dialog.getMessages().get(0));
        start.execute("close");

        // Reset asks first, and the permission is checked only after the yes answer, so the error
        // follows the confirm rather than replacing it.
        start.execute("op reset");
        assertEquals(1, list.getConfirms().size());
        start.execute("confirm yes");
        assertEquals("error: 无“考核活动”的“执行过程管理”权限，请联系管理员。", messages.get(messages.size() - 1));

        start.execute("grant epa_activity 37LTQSOQE94P");
        start.execute("select 0");
        // The earlier dialog was closed, so it is opened again now that the permission is held.
        start.execute("op rollbackhandler");
        dialog = start.getCurrent();
        start.execute("select reportlistap 0");
        // A back reason is set together with the chosen task row before confirm.
        start.execute("set backreason Incomplete");
        String shown = start.execute("op confirm");
        assertTrue(shown.contains("operation confirm: success"), shown);
        assertTrue(dialog.isClosed());
        assertTrue(messages.contains("message: 共1条数据，退回成功1条，失败0条"), messages.toString());
        DynamicObject task = BusinessDataServiceHelper.loadSingle(3000000941L, "pbs_flowrutask");
        // The task, its flow node and the evaluation object each move to new status codes, read
        // here from the stored records rather than from the list.
        assertEquals("20", task.getString("taskstatus"));
        assertEquals("30", task.getString("flowrunode.nodestatus"));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(3000000011L, "epa_actevalobj").getString("nodestatus"));
        // formulating again, the object has left the formulated list
        assertEquals(1, list.getShownRows().size());
        assertEquals("Zhou Ba", list.getShownRows().get(0).get("perffile.name"));
    }

    @Test
    void resetsFormulatedObject() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/targetformulate/formulated.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 10");
        start.execute("grant epa_activity 37LTQSOQE94P");
        // This is another activity of the same fixture; its formulated list opens from the
        // formulatedap tab of righttabap instead of as a child command.
        start.execute("open epa_processmanage pkid=3000011001");
        start.execute("page epa_processmanage");
        FormView process = start.getCurrent();
        start.execute("click righttabap formulatedap");
        ListView list = (ListView) start.getCurrent();
        start.execute("select 0 1");
        start.execute("op reset");
        start.execute("confirm yes");
        // The refusal names the row 1 object, and the row 0 object 3000000013 keeps node status
        // 30, so nothing in the mixed selection was reset.
        assertEquals("error: Feng Yi（P004）：不在“已制定”状态，不支持重置。", list.getMessages().get(list.getMessages().size() - 1));
        assertEquals("30", BusinessDataServiceHelper.loadSingle(3000000013L, "epa_actevalobj").getString("nodestatus"));

        start.execute("select 0");
        start.execute("op reset");
        start.execute("confirm yes");
        assertEquals(1, list.getShownRows().size());
        // The reset object moves to the to-be-formulated tab, whose caption count becomes 1.
        assertEquals("待制定（1）", String.valueOf(((TabPage) process.getControl("tobeformulatedap")).getText()));
        DynamicObject evalObj = BusinessDataServiceHelper.loadSingle(3000000013L, "epa_actevalobj");
        assertEquals("10", evalObj.getString("assessstaus"));
        // After reset, the object's assessment node id reads 0 and its status 10, and the flow run
        // and its task are back at status 10 as well.
        assertEquals(0L, evalObj.getLong("assessnode.id"));
        assertEquals("10", BusinessDataServiceHelper.loadSingle(3000000903L, "pbs_flowruproc").getString("procstatus"));
        assertEquals("10", BusinessDataServiceHelper.loadSingle(3000000943L, "pbs_flowrutask").getString("taskstatus"));
    }
}
