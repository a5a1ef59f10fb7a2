/*
 * The submit of a cross-process evaluation: the page shows only the indicators the task evaluates,
 * and the cross submit dialog submits the task and locks its record.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class EvaluateCrossSubmitDynamicPluginTest {
    @Test
    void submitsTheCrossTask() {
        // Batch 3000009004 opens the general area itself as the current view, so no page command
        // is needed before scoring.
        ConsoleLauncher start = EvalDetailStart.start("detail.json", "open epa_actevalobj_evalmsg batchTaskId=\"3000009004\"");
        FormView area = start.getCurrent();
        // Only one indicator row is shown; its indicator id, 3000004511, is checked again on the
        // stored record after the submit.
        assertEquals(1, area.getModel().getEntryEntity("entryentity").size());
        start.execute("set soe 70.0 0");
        start.execute("page epa_actevalobj_eval");
        // For this task the submit opens the cross submit dialog, not the usual submit tips
        // dialog.
        start.execute("op submiteval");
        FormView dialog = start.getCurrent();
        assertEquals("epa_crosssubmit", dialog.getFormId());
        // Confirming the dialog submits flow task 3000000315 (status 40) and stores its general
        // area record locked.
        start.execute("click btnok");
        assertTrue(dialog.isClosed());
        assertEquals("40", BusinessDataServiceHelper.loadSingle(3000000315L, "pbs_flowrutask").getString("taskstatus"));
        DynamicObject record = BusinessDataServiceHelper.loadSingle("epa_genarearecord",
                new QFilter[]{new QFilter("flowrutask", "=", 3000000315L)});
        assertEquals(3000004511L, record.getDynamicObjectCollection("entryentity").get(0).getLong("indicator.id"));
        assertFalse(record.getBoolean("iscanedit"));
    }
}
