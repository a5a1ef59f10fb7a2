/*
 * The overall evaluation of a batch of tasks: one row per task, a score outside the score system's
 * range is taken at its bound, each edit stores the task's summary record and takes the task on,
 * and submit of the selected rows handles the tasks and locks the rows.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvalDetailStart;

class EvaluateOverallEditTest {
    @Test
    void scoresAndSubmitsTheBatch() {
        ConsoleLauncher start = EvalDetailStart.start("detail.json", "open epa_evaloverall batchTaskId=\"3000009002\"");
        FormView page = start.getCurrent();
        DynamicObjectCollection rows = page.getModel().getEntryEntity("entryentity");
        assertEquals("Zhao Liu", rows.get(0).getString("name"));
        start.execute("set ose 85.0 0");
        start.execute("set eval Good 0");
        start.execute("set ose 120.0 1");
        assertEquals("tip: 评分已超出可评分范围：0~100，取“100”。", page.getMessages().get(page.getMessages().size() - 1));
        assertEquals(0, new BigDecimal("100").compareTo(rows.get(1).getBigDecimal("ose")));
        assertEquals("Good", BusinessDataServiceHelper.loadSingle("epa_evalsumareains",
                new QFilter[]{new QFilter("flowrutask", "=", 3000000306L)}).getString("eval"));
        assertEquals("30", BusinessDataServiceHelper.loadSingle(3000000306L, "pbs_flowrutask").getString("taskstatus"));

        start.execute("select entryentity 0 1");
        start.execute("item toolbarap submit");
        assertEquals("success: 提交成功。", page.getMessages().get(page.getMessages().size() - 1));
        assertEquals("40", BusinessDataServiceHelper.loadSingle(3000000309L, "pbs_flowrutask").getString("taskstatus"));
        assertFalse(page.getEnable().get("ose#0"));
    }
}
