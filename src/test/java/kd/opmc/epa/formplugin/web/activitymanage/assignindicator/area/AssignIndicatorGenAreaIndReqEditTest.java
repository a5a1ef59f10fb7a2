/*
 * Adding an indicator type requirement to a general area from its area page: a type the area
 * already requires and a score taking the requirements over the area score are refused; a valid
 * requirement is saved for the area.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Each step reuses the dialog and its message list, and the refusals are checked in order before
 * the valid save.
 */
class AssignIndicatorGenAreaIndReqEditTest {

    @Test
    void addsRequirementWithinAreaScore() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/assignindicator/indicator.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 10");
        // Opening the task's indicator page and running "addtypereq" opens the requirement dialog
        // as the current view.
        start.execute("open epa_indicatormsg taskId=3000000301 pkId=3000000101");
        start.execute("op addtypereq");
        FormView dialog = start.getCurrent();
        assertEquals("epa_genareaindreq_assign", dialog.getFormId());
        assertTrue(dialog.isVisible("score"));
        // The list is read once and checked after each save, so the assertions index its last
        // entry.
        List<String> messages = dialog.getMessages();
        start.execute("set indicatortype 1");
        start.execute("set score 40.0");
        start.execute("op save");
        // Type 1 is refused as a duplicate, because the area already requires it, even though the
        // score is the same 40 that is accepted later.
        assertEquals("error: 指标类型“Quantity”已存在。", messages.get(messages.size() - 1));
        start.execute("set indicatortype 2");
        start.execute("set score 80.0");
        start.execute("op save");
        // With the new type 2, a score of 80 is refused because it takes the requirements over the
        // area score. The next step lowers the score to 40, which passes.
        assertEquals("error: 设置的指标类型分值不能超过区域分值", messages.get(messages.size() - 1));
        start.execute("set score 40.0");
        start.execute("op save");
        // The dialog's own data entity supplies the key of the stored requirement, which is then
        // reloaded from the database.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(dialog.getModel().getDataEntity().getPkValue(), "epa_genareaindreq_assign");
        // The instance id ties the saved requirement to the general area it was added for.
        assertEquals(3000000401L, saved.getLong("instanceid"));
        assertEquals(2L, saved.getLong("indicatortype"));
    }
}
