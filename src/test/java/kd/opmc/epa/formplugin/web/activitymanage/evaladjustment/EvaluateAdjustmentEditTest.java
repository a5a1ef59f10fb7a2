/*
 * The adjustment of summary scores of a batch of tasks: an adjustment within the node's limits
 * gives the adjusted score and is stored as the task's adjustment record, one outside them is
 * refused, an explanation is stored with the record while one over 2000 characters is
 * cleared, and submit of the selected rows handles the tasks; the record of a selected row opens as
 * the object's evaluation result page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.EvalDetailStart;

class EvaluateAdjustmentEditTest {
    @Test
    void adjustsWithinTheLimitsAndSubmits() {
        ConsoleLauncher start = EvalDetailStart.start("detail.json", "open epa_evaladjustment batchTaskId=\"3000009002\"");
        FormView page = start.getCurrent();
        DynamicObjectCollection rows = page.getModel().getEntryEntity("entryentity");
        start.execute("set atv 5.0 0");
        assertEquals(0, new BigDecimal("85").compareTo(rows.get(0).getBigDecimal("atcs")));
        assertEquals(0, new BigDecimal("85").compareTo(BusinessDataServiceHelper.loadSingle("epa_evalmulti_adjdetail",
                new QFilter[]{new QFilter("flowrutask", "=", 3000000306L)}).getBigDecimal("atcs")));
        start.execute("set ins Steady 0");
        DynamicObject record = BusinessDataServiceHelper.loadSingle("epa_evalmulti_adjdetail",
                new QFilter[]{new QFilter("flowrutask", "=", 3000000306L)});
        assertEquals("Steady", record.getString("ins"));
        String note = String.join("", Collections.nCopies(1001, "x"));
        start.execute("set ins " + note + " 0");
        assertEquals(note, rows.get(0).getString("ins"));
        start.execute("set ins " + String.join("", Collections.nCopies(2001, "x")) + " 0");
        assertEquals("tip: 字段“调整说明”输入长度超出限定范围：0~2000。", page.getMessages().get(page.getMessages().size() - 1));
        assertEquals("", rows.get(0).getString("ins"));
        start.execute("set atv 40.0 1");
        assertEquals("tip: 调整值已超出可评分范围：-10~10。", page.getMessages().get(page.getMessages().size() - 1));
        assertEquals(0, new BigDecimal("70").compareTo(rows.get(1).getBigDecimal("atcs")));

        start.execute("select entryentity 0 1");
        start.execute("item toolbarap submit");
        assertEquals("success: 提交成功。", page.getMessages().get(page.getMessages().size() - 1));
        assertEquals("40", BusinessDataServiceHelper.loadSingle(3000000306L, "pbs_flowrutask").getString("taskstatus"));

        start.execute("select entryentity 0");
        assertTrue(start.execute("op jumprecord").contains("opened: epa_actevalobj_evalres"));
        start.execute("page epa_actevalobj_evalres");
        assertEquals("“Zhao Liu”的评估记录详情页", start.getCurrent().getTitle());
    }
}
