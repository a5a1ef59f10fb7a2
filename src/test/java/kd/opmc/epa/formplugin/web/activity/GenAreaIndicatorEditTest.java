/*
 * Adding an indicator to the general area of an indicator group: the dialog shows the area's fill
 * progress, refuses a save without a name, with the name of an indicator already in the area or
 * with scores above the area score, and saves a valid one, which the area lists after the dialog
 * closes; an indicator of the area opens in the dialog from its link.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class GenAreaIndicatorEditTest {
    @Test
    void addsIndicatorToArea() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/activity/areas.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        for (String command : new String[]{"user 10", "grant epa_activity 37LTQSOQE94P", "open epa_processmanage pkid=3000001001",
                "child epa_indicatorgroupset activityid=3000001001", "page epa_genareainstance"}) {
            start.execute(command);
        }
        FormView view = start.getCurrent();
        start.execute("op addindicator");
        FormView dialog = start.getCurrent();
        assertEquals("epa_genareaindicator", dialog.getFormId());
        assertEquals("区域中已填指标分值之和/区域分值：40/60。", ((Label) dialog.getControl("completelable")).getText());
        start.execute("op save");
        assertEquals("error: 请填写“名称”。", last(dialog));
        start.execute("set indctrname Revenue");
        start.execute("op save");
        assertEquals("error: 与区域中已有指标“Revenue”重名，不支持“添加”或“编辑”。", last(dialog));
        start.execute("set indctrname Profit");
        start.execute("set indctrscore 30.0");
        start.execute("op save");
        assertEquals("error: 指标分值之和已超过区域分值，请重新设置。", last(dialog));
        start.execute("set indctrscore 20.0");
        start.execute("op save");
        Object saved = dialog.getReturnData();
        assertEquals(3000008001L, BusinessDataServiceHelper.loadSingle(saved, "epa_genareaindicator").getLong("instanceid"));
        start.execute("close");
        assertEquals(view, start.getCurrent());
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(saved, rows.get(1).getPkValue());
        assertEquals("Profit", rows.get(1).getString("indctrname"));
        start.execute("link indctrname 0");
        assertEquals("Revenue", start.getCurrent().getModel().getValue("indctrname"));
        assertEquals(3000008001L, start.getCurrent().getModel().getDataEntity().getLong("instanceid"));
    }

    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }
}
