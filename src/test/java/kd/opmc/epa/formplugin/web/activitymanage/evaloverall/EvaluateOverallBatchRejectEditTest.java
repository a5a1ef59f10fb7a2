/*
 * The return dialog of the overall evaluation page at the second node: confirm without a reason is
 * refused, with a reason the selected task is returned to the first node.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvalDetailStart;

class EvaluateOverallBatchRejectEditTest {
    @Test
    void needsAReasonAndReturnsTheTask() {
        ConsoleLauncher start = EvalDetailStart.start("detail.json", "open epa_evaloverall batchTaskId=\"3000009003\"",
                "select entryentity 0", "item toolbarap reject");
        FormView dialog = start.getCurrent();
        start.execute("click confirm");
        assertFalse(dialog.isClosed());
        assertEquals("tip: 请填写退回原因。", dialog.getMessages().get(dialog.getMessages().size() - 1));
        start.execute("set reason Redo");
        start.execute("click confirm");
        assertTrue(dialog.isClosed());
        assertEquals("80", BusinessDataServiceHelper.loadSingle(3000000313L, "pbs_flowrutask").getString("taskstatus"));
        FormView page = start.getCurrent();
        assertEquals("success: 退回成功。", page.getMessages().get(page.getMessages().size() - 1));
    }
}
