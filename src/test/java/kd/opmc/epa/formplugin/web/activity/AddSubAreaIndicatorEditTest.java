/*
 * Adding an indicator to the plus/minus area of an indicator group: a name already in the area is
 * refused; a new one is saved for the area, with its score option, and returned to it.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AddSubAreaIndicatorEditTest {
    @Test
    void addsIndicatorToArea() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/activity/areas.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        for (String command : new String[]{"user 10", "grant epa_activity 37LTQSOQE94P", "open epa_processmanage pkid=3000001001",
                "child epa_indicatorgroupset activityid=3000001001", "page epa_addsubareains"}) {
            start.execute(command);
        }
        FormView view = start.getCurrent();
        start.execute("op addindicator");
        FormView dialog = start.getCurrent();
        assertEquals("添加Bonus指标", ((Label) dialog.getControl("titlelabel")).getText());
        start.execute("set intervalscore 3000000511");
        start.execute("set indctrname Award");
        start.execute("op save");
        assertEquals("error: 与区域中已有指标“Award”重名，不支持“添加”或“编辑”。", dialog.getMessages().get(dialog.getMessages().size() - 1));
        start.execute("set indctrname Prize");
        start.execute("op save");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(dialog.getReturnData(), "epa_addsubareaind");
        assertEquals(3000008002L, saved.getLong("instanceid"));
        // the score bounds left empty are saved as 0 without clearing the chosen option
        assertEquals(3000000511L, saved.getLong("intervalscore.id"));
    }
}
