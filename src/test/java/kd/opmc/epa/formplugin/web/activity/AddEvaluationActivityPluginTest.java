/*
 * The add-activity dialog of the activity list: a plan that already has its activity is refused;
 * an existing activity with a period not yet used gives back the plan of that period, and the list
 * then opens the new activity on it.
 */
package kd.opmc.epa.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class AddEvaluationActivityPluginTest {
    @Test
    void returnsPlanOfChosenPeriod() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/activity/addactivity.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("open epa_assessactivityconflist");
        // Triggers the add operation, which opens the add dialog as the current form.
        start.execute("op donothing_add");
        FormView dialog = start.getCurrent();
        start.execute("set datefield 2024-01-01");
        start.execute("set scheme 3000000901");
        // Option 1 takes the execution plan directly. Plan 3000000801 ("Plan Q1") already has an
        // activity for this period, so OK returns nothing and the newest message is the refusal.
        start.execute("set radiogroupfield 1");
        start.execute("set executescheme 3000000801");
        start.execute("op donothing_ok");
        assertNull(dialog.getReturnData());
        assertEquals("error: 考核执行计划“Plan Q1“已生成当前“考核周期”的考核活动，请检查后重试。",
                dialog.getMessages().get(dialog.getMessages().size() - 1));

        // Option 2 switches to an existing activity: row 0 of the activity lookup is returned, and
        // then the period lookup opens.
        start.execute("set radiogroupfield 2");
        start.execute("click activity");
        start.execute("select 0");
        start.execute("op returndata");
        start.execute("click timetag");
        ListView periods = (ListView) start.getCurrent();
        // The period lookup shows a single row, 3000000062, so only an unused period can be
        // picked.
        assertEquals(1, periods.getShownRows().size());
        assertEquals(3000000062L, periods.getAllRows().get(0).getPrimaryKeyValue());
        start.execute("select 0");
        start.execute("op returndata");
        // OK now returns plan 3000000802, the plan of the chosen period, and not 3000000801 set
        // earlier.
        start.execute("op donothing_ok");
        Map<?, ?> returned = (Map<?, ?>) dialog.getReturnData();
        assertEquals(3000000802L, returned.get("executescheme"));
        assertEquals(3000001001L, returned.get("activity"));
        assertTrue(dialog.isClosed());
        // Once the dialog closes, the list opens the new epa_evalactivity on period "2024Q2".
        FormView activity = start.getCurrent();
        assertEquals("epa_evalactivity", activity.getFormId());
        assertEquals("2024Q2", activity.getModel().getValue("period"));
    }
}
