/*
 * Adding an indicator to a general area from the area page of a formulation task: the dialog is
 * drawn by the node's field permissions (the required name must be input, the hidden description
 * is left out); a name already in the area and a weight taking the area over 100% are refused; a
 * valid indicator is saved with the task, node and area it was added at, and the area lists it
 * after the dialog closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AssignIndicatorGenAreaIndicatorEditTest {

    @Test
    void addsIndicatorWithinArea() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/assignindicator/indicator.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("user 10");
        start.execute("open epa_indicatormsg taskId=3000000301 pkId=3000000101");
        start.execute("op addindicator");
        FormView dialog = start.getCurrent();
        assertEquals("epa_genareaind_assign", dialog.getFormId());
        assertEquals("添加KPI指标", ((Label) dialog.getControl("titlelabel")).getText());
        List<Map<?, ?>> fields = (List<Map<?, ?>>) dialog.getControlMetas().get("fieldofruleap").get("items");
        assertEquals(Arrays.asList("indctrname", "intervalscore", "weight"),
                fields.stream().map(field -> field.get("key")).collect(Collectors.toList()));
        assertEquals(true, ((Map<?, ?>) fields.get(0).get("field")).get("mustInput"));
        List<String> messages = dialog.getMessages();
        start.execute("set indctrname Sales");
        start.execute("set weight 10.0");
        start.execute("op save");
        assertEquals("error: 与区域中已有指标“Sales”重名，不支持“添加”或“编辑”。", messages.get(messages.size() - 1));
        start.execute("set indctrname Growth");
        start.execute("op save");
        assertEquals("error: 区域中指标“权重”之和已超过100%，请重新设置。", messages.get(messages.size() - 1));
        start.execute("close");

        start.execute("set weight 20.0 1");
        start.execute("op save");
        FormView area = start.getCurrent();
        start.execute("op addindicator");
        dialog = start.getCurrent();
        start.execute("set indctrname Growth");
        start.execute("set weight 20.0");
        start.execute("op save");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(dialog.getReturnData(), "epa_genareaind_assign");
        assertEquals("Growth", saved.getString("indctrname"));
        assertEquals(3000000401L, saved.getLong("instanceid"));
        assertEquals(3000000301L, saved.getLong("flowrutask"));
        assertEquals(3000000201L, saved.getLong("flowrunode"));
        assertEquals(1, saved.getInt("addnodeindex"));
        start.execute("close");
        DynamicObjectCollection rows = area.getModel().getEntryEntity("entryentity");
        assertEquals("Growth", rows.get(rows.size() - 1).getString("indctrname"));
        assertEquals(saved.getPkValue(), rows.get(rows.size() - 1).getPkValue());
    }
}
