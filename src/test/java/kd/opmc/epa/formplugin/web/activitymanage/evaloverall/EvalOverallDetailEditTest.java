/*
 * The overall evaluation sub-page of one object, opened from the overall evaluation page: each edit
 * stores the task's summary record, takes the task on and refreshes the page's row; opened by the
 * page's detail operation it shows the object read-only.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvalDetailStart;

/**
 * Opens the overall evaluation page for batch 3000009002 and embeds the detail sub-page for one
 * task and object as its child, so the detail's parent is the page whose row is checked later.
 * After the two edits, the stored summary record, the task status and the page row are each read
 * back. Closing the detail returns to the page, where row 0's detail operation opens the same form
 * in view mode.
 */
class EvalOverallDetailEditTest {
    @Test
    void savesEachEditAndRefreshesThePage() {
        ConsoleLauncher start = EvalDetailStart.start("detail.json", "open epa_evaloverall batchTaskId=\"3000009002\"");
        FormView page = start.getCurrent();
        start.execute("child epa_evalmulti_detail flowrutask=3000000306 actevalobj=3000000102");
        FormView detail = start.getCurrent();
        assertEquals("请填写您对“Zhao Liu”的绩效总评估。", ((Label) detail.getControl("title")).getText());
        start.execute("set ose 90.0");
        start.execute("set eval Fine");
        assertEquals("success: 保存成功", detail.getMessages().get(detail.getMessages().size() - 1));
        DynamicObject record = BusinessDataServiceHelper.loadSingle("epa_evalsumareains",
                new QFilter[]{new QFilter("flowrutask", "=", 3000000306L)});
        assertEquals(0, new BigDecimal("90").compareTo(record.getBigDecimal("ose")));
        assertEquals("Fine", record.getString("eval"));
        // Status "30" comes from the edits alone, before any submit; the page's submit moves tasks
        // to "40".
        assertEquals("30", BusinessDataServiceHelper.loadSingle(3000000306L, "pbs_flowrutask").getString("taskstatus"));
        // The row is found by task id, not by index, so the check does not depend on the order of
        // the rows.
        DynamicObject row = page.getModel().getEntryEntity("entryentity").stream()
                .filter(r -> r.getLong("flowrutask.id") == 3000000306L).findFirst().get();
        assertEquals("Fine", row.getString("eval"));

        start.execute("close");
        start.execute("click entryentity 0");
        start.execute("op detail");
        FormView view = start.getCurrent();
        assertEquals("epa_evalmulti_detail", view.getFormId());
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        // In view mode the enable map holds false for ose, so the score cannot be edited.
        assertFalse(view.getEnable().get("ose"));
    }
}
