/*
 * The task entry page of the evaluation: a batch with one task of the user opens the evaluation
 * page of its object, a batch without a task of the user is refused with a message.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ActEvalObjDetailMsgPluginTest {
    @Test
    void opensTheUsersTaskOnly() {
        ConsoleLauncher start = EvalDetailStart.start("detail.json", "open epa_actevalobj_evalmsg batchTaskId=\"3000009001\"",
                "page epa_actevalobj_eval");
        FormView eval = start.getCurrent();
        assertEquals("3000000301", eval.getFormShowParameter().getCustomParam("taskId"));
        assertEquals("epa_actevalobj_evalmsg", ((FormView) eval.getParentView()).getFormId());

        start.execute("user 21");
        assertTrue(start.execute("open epa_actevalobj_evalmsg batchTaskId=\"3000009001\"")
                .startsWith("cancelled: 该任务已失效或不属于当前处理人。\nclosed: epa_actevalobj_evalmsg"));
    }
}
