/*
 * Adding an indicator to the plus/minus area of an evaluation object in its formulation task,
 * opened from the area page: the title from the area configuration, a name already in the area
 * refused, a new indicator saved with the task, node and area it was added at.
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
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AssignIndicatorAddSubAreaIndicatorEditTest {

    @Test
    void addsIndicatorToPlusMinusArea() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/assignindicator/indicator.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 10");
        start.execute("open epa_indicatormsg taskId=3000000305 pkId=3000000103");
        start.execute("page epa_addsubareains_assign");
        start.execute("child epa_addsubareaind_assign confid=3000000202 instanceid=3000000431 obj_id=3000000103 taskId=3000000305"
                + " currentNodeId=\"3000000205\" scoresystem=3000000071");
        FormView dialog = start.getCurrent();
        assertEquals("添加Bonus指标", ((Label) dialog.getControl("titlelabel")).getText());
        List<String> messages = dialog.getMessages();
        start.execute("set indctrname Award");
        start.execute("op save");
        assertEquals("error: 与区域中已有指标“Award”重名，不支持“添加”或“编辑”。", messages.get(messages.size() - 1));
        start.execute("set indctrname Mentoring");
        start.execute("op save");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(dialog.getReturnData(), "epa_addsubareaind_assign");
        assertEquals("Mentoring", saved.getString("indctrname"));
        assertEquals(3000000431L, saved.getLong("instanceid"));
        assertEquals(3000000305L, saved.getLong("flowrutask"));
        assertEquals(1, saved.getInt("addnodeindex"));
    }
}
