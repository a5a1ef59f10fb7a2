/*
 * The adjustment sub-page of one object, opened from the adjustment page: it starts from the
 * object's score, refuses an adjustment outside the node's limits, stores a valid one as the task's
 * adjustment record and refreshes the page's row, and stores the explanation typed; the page's detail
 * operation opens it read-only.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvalDetailStart;

class EvalAdjDetailEditTest {
    @Test
    void storesAValidAdjustment() {
        ConsoleLauncher start = EvalDetailStart.start("detail.json", "open epa_evaladjustment batchTaskId=\"3000009002\"",
                "child epa_evalmulti_adjdetail flowrutask=3000000306 actevalobj=3000000102");
        FormView page = (FormView) start.getCurrent().getParentView();
        FormView detail = start.getCurrent();
        assertEquals(0, new BigDecimal("80").compareTo((BigDecimal) detail.getModel().getValue("batcs")));
        start.execute("set atv 12.0");
        assertEquals("tip: 调整值已超出可评分范围：-10~10。", detail.getMessages().get(detail.getMessages().size() - 1));
        start.execute("set atv 6.0");
        DynamicObject record = BusinessDataServiceHelper.loadSingle("epa_evalmulti_adjdetail",
                new QFilter[]{new QFilter("flowrutask", "=", 3000000306L)});
        assertEquals(0, new BigDecimal("86").compareTo(record.getBigDecimal("atcs")));
        DynamicObject row = page.getModel().getEntryEntity("entryentity").stream()
                .filter(r -> r.getLong("flowrutask.id") == 3000000306L).findFirst().get();
        assertEquals(0, new BigDecimal("86").compareTo(row.getBigDecimal("atcs")));
        start.execute("set ins Raised");
        assertEquals("Raised", BusinessDataServiceHelper.loadSingle(record.getPkValue(), "epa_evalmulti_adjdetail").getString("ins"));

        start.execute("close");
        start.execute("click entryentity 1");
        start.execute("op detail");
        FormView view = start.getCurrent();
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertFalse(view.getEnable().get("atv"));
    }
}
