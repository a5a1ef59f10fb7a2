/*
 * Adding a key action to the attach area of an evaluation object in its formulation task: titled
 * after the area, with the must-input fields of its configuration (the score left out); opened
 * without the task's right, refused without the process management permission; added from the
 * area page of the task (whose right stands in for the permission), refused for a name already in
 * the area, otherwise saved with the task and node it was added at and listed by the area after
 * the dialog closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AssignIndicatorAttachAreaIndicatorEditTest {
    private static final String CHILD = "child epa_attachareaind_assign confid=3000000204 instanceid=3000000432 obj_id=3000000103"
            + " taskId=3000000305 currentNodeId=\"3000000205\" numaccuracy=\"2\"";

    @Test
    void addsKeyActionWithPermission() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/assignindicator/indicator.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 4012");
        start.execute("open epa_indicatormsg taskId=3000000305 pkId=3000000103");
        start.execute("page epa_attachareains_assign");
        start.execute(CHILD);
        FormView dialog = start.getCurrent();
        assertEquals("添加Key actions指标", ((Label) dialog.getControl("titlelabel")).getText());
        assertEquals("keyactname", dialog.getPageCache().get("mustinput"));
        start.execute("set keyactname Hiring");
        start.execute("op save");
        assertEquals("error: 无“考核活动”的“执行过程管理”权限，请联系管理员。", dialog.getMessages().get(dialog.getMessages().size() - 1));
        start.execute("close");

        FormView area = start.getCurrent();
        start.execute("user 10");
        start.execute("op addindicator");
        dialog = start.getCurrent();
        assertEquals("epa_attachareaind_assign", dialog.getFormId());
        List<String> messages = dialog.getMessages();
        start.execute("set keyactname Launch");
        start.execute("op save");
        assertEquals("error: 区域已有相同的关键举措名称“Launch”，不支持添加/编辑。", messages.get(messages.size() - 1));
        start.execute("set keyactname Hiring");
        start.execute("op save");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(dialog.getReturnData(), "epa_attachareaind_assign");
        assertEquals("Hiring", saved.getString("keyactname"));
        assertEquals(3000000205L, saved.getLong("flowrunode"));
        assertEquals(1, saved.getInt("addnodeindex"));
        start.execute("close");
        DynamicObjectCollection rows = area.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(saved.getPkValue(), rows.get(1).getPkValue());
    }
}
