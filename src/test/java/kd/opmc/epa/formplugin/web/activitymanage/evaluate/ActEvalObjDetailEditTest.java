/*
 * The evaluation of one object by its task, opened from the task entry page: the evaluator scores
 * the general area (its score follows the indicator weights) and the plus/minus area (a score over
 * the indicator's limit is refused), saves, views the flow, and submits; a must-input custom field
 * left empty stops the submit with the validation view, once filled the submit tips dialog submits
 * the task and the records are stored locked.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Each step works on the page the previous command made current: the plus/minus area, the general
 * area, the evaluation page, then the dialogs it opens. Later steps count on scores set in earlier
 * ones, so the steps must keep this order.
 */
class ActEvalObjDetailEditTest {
    @Test
    void scoresSavesAndSubmits() {
        ConsoleLauncher start = EvalDetailStart.start("detail.json", "open epa_actevalobj_evalmsg batchTaskId=\"3000009001\"",
                "page epa_addsubarearecord");
        FormView addSub = start.getCurrent();
        // 12.0 is above the 0~10 range, so the value is refused and row 0 is left empty. Only the
        // newest message is checked, so messages from earlier steps do not matter.
        start.execute("set soe 12.0 0");
        assertEquals("tip: 评分范围为：0~10。", addSub.getMessages().get(addSub.getMessages().size() - 1));
        assertNull(addSub.getModel().getValue("soe", 0));
        // 5.0 is inside the range and stays; it is the plus/minus part of the 91 total checked
        // later.
        start.execute("set soe 5.0 0");
        start.execute("page epa_genarearecord");
        FormView general = start.getCurrent();
        start.execute("set soe 90.0 0");
        start.execute("set soe 80.0 1");
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so 86
        // would not equal 86.00. If the two weights add up to 100%, an area score of 86 means they
        // are 60% and 40%: 90×0.6 + 80×0.4 = 54 + 32 = 86.
        assertEquals(0, new BigDecimal("86").compareTo((BigDecimal) general.getModel().getValue("ssr")));

        start.execute("page epa_actevalobj_eval");
        FormView eval = start.getCurrent();
        // 91 is the general area's 86 plus the 5 from the plus/minus area.
        assertEquals("温馨提示：指标计算总分：91。", ((Label) eval.getControl("tipslab")).getText());
        assertTrue(start.execute("op save").contains("operation save: success"));
        // The stored general area record is found by its flow task; 3000000301 is the task the
        // entry page opened.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("epa_genarearecord",
                new QFilter[]{new QFilter("flowrutask", "=", 3000000301L)});
        assertEquals(0, new BigDecimal("90").compareTo(record.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("soe")));

        assertTrue(start.execute("click processap").contains("opened: epa_workflow_proc"));
        assertEquals("流程信息", start.getCurrent().getTitle());
        // Confirming the flow dialog closes it and makes the evaluation page current again.
        start.execute("op btnok");
        assertEquals(eval, start.getCurrent());

        // customfield1 is still empty here, so the submit stops at the validation view.
        start.execute("op submiteval");
        assertEquals("epa_actevalvalidview", start.getCurrent().getFormId());
        assertEquals("校验结果", start.getCurrent().getTitle());
        start.execute("page epa_objcustomareains");
        start.execute("set customfield1 Reliable");
        start.execute("page epa_actevalobj_eval");
        start.execute("op submiteval");
        FormView tips = start.getCurrent();
        assertEquals("epa_evalsubittips", tips.getFormId());
        assertEquals("91", ((Label) tips.getControl("totalscore")).getText());
        // Confirming the tips dialog is what submits: the task goes to status 40, the saved record
        // can no longer be edited, and the custom field value is stored.
        start.execute("click btnok");
        assertTrue(tips.isClosed());
        assertEquals("40", BusinessDataServiceHelper.loadSingle(3000000301L, "pbs_flowrutask").getString("taskstatus"));
        assertFalse(BusinessDataServiceHelper.loadSingle(record.getPkValue(), "epa_genarearecord").getBoolean("iscanedit"));
        assertEquals("Reliable", BusinessDataServiceHelper.loadSingle("epa_objcustomareains",
                new QFilter[]{new QFilter("flowrutask", "=", 3000000301L)}).getString("customfield1"));
        assertEquals(OperationStatus.VIEW, eval.getFormShowParameter().getStatus());
        FormView entry = (FormView) eval.getParentView();
        assertEquals("success: 提交成功", entry.getMessages().get(entry.getMessages().size() - 1));
    }
}
