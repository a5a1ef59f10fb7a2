/*
 * The batch evaluation page, opened from the task entry page for a batch of two persons: the cart
 * lists both, scoring the first and clicking the second saves the first and opens the second, and
 * the batch submit of the checked persons runs the submit job and handles both tasks.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Batch 3000009002 holds two persons. The cart rows are read again after the switch, so the check
 * on row 0's ose shows what the switch wrote back to the cart.
 */
class ActEvalObjMultiPluginTest {
    @Test
    void switchesPersonsAndSubmitsTheBatch() {
        ConsoleLauncher start = EvalDetailStart.start("detail.json", "open epa_actevalobj_evalmsg batchTaskId=\"3000009002\"",
                "page epa_actevalobj_eval_multi");
        FormView multi = start.getCurrent();
        DynamicObjectCollection cart = multi.getModel().getEntryEntity("personcartentity");
        assertEquals(2, cart.size());
        assertEquals("Zhao Liu", cart.get(0).getString("personnamelab"));
        assertEquals("评估中", cart.get(0).getString("assessstatuslab"));
        assertEquals("待评估", cart.get(1).getString("assessstatuslab"));

        start.execute("page epa_genarearecord");
        start.execute("set soe 88.0 0");
        start.execute("page epa_actevalobj_eval_multi");
        // Selecting row 1 and clicking its card saves the first person's unsaved score and opens
        // the second person's page as the current view.
        start.execute("select personcartentity 1");
        start.execute("click cardentryinfolap");
        assertEquals(0, new BigDecimal("88").compareTo(record(3000000306L).getBigDecimal("soe")));
        assertEquals(0, new BigDecimal("88").compareTo(cart.get(0).getBigDecimal("ose")));
        FormView second = start.getCurrent();
        assertEquals(3000000103L, second.getModel().getDataEntity().getLong("actevalobj.id"));
        // This 70 is not saved by a switch. It reaches task 3000000309's record only through the
        // batch submit.
        start.execute("set soe 70.0 0");

        start.execute("page epa_actevalobj_eval_multi");
        // The batch op comes before the selectcheck rows are set, so that both persons can be
        // checked for the batch submit.
        start.execute("op batch");
        start.execute("set selectcheck true 0");
        start.execute("set selectcheck true 1");
        assertTrue(start.execute("op assindsubmit").contains("success: 提交成功"));
        assertEquals(0, new BigDecimal("70").compareTo(record(3000000309L).getBigDecimal("soe")));
        for (long task : new long[]{3000000306L, 3000000309L}) {
            assertEquals("40", BusinessDataServiceHelper.loadSingle(task, "pbs_flowrutask").getString("taskstatus"));
        }
    }

    /**
     * Loads the general area record of the given flow task and returns row 0 of its entry, the
     * single indicator row these steps score.
     */
    private static DynamicObject record(long task) {
        return BusinessDataServiceHelper.loadSingle("epa_genarearecord", new QFilter[]{new QFilter("flowrutask", "=", task)})
                .getDynamicObjectCollection("entryentity").get(0);
    }
}
