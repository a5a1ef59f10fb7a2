/*
 * Adding an indicator to the plus/minus area of an evaluation object in its formulation task,
 * opened from the area page: the title from the area configuration, the sub score range in the
 * decimals of the assessment form, a name already in the area refused, a new indicator saved with
 * the task, node and area it was added at, and the area lists it after the dialog closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
        FormView area = start.getCurrent();
        start.execute("op addindicator");
        FormView dialog = start.getCurrent();
        assertEquals("epa_addsubareaind_assign", dialog.getFormId());
        assertEquals("添加Bonus指标", ((Label) dialog.getControl("titlelabel")).getText());
        assertEquals(2, ((Map<?, ?>) dialog.getControlMetas().get("subscoremin").get("item")).get("sc"));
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
        start.execute("close");
        DynamicObjectCollection rows = area.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(saved.getPkValue(), rows.get(1).getPkValue());
    }
}
