/*
 * The evaluation detail dialog of the evaluation page: after an indicator row is clicked (the
 * indicator panel shows its name and weight), view detail lists the indicator's records of the
 * process, here the first node's role and its evaluator.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ActEvalObjViewDetailPluginTest {
    @Test
    void listsTheIndicatorsRecords() {
        ConsoleLauncher start = EvalDetailStart.start("detail.json", "open epa_actevalobj_evalmsg batchTaskId=\"3000009003\"",
                "page epa_genarearecord", "click entryentity 0", "page epa_actevalobj_eval");
        assertEquals("Output (100%)", ((Label) start.getCurrent().getControl("indicatorlabel")).getText());
        start.execute("click viewdetail");
        FormView role = start.getCurrent();
        FormView detail = (FormView) role.getParentView().getParentView();
        assertEquals("epa_actevalobj_viewdetail", detail.getFormId());
        assertEquals("Manager", ((Label) role.getControl("roleap")).getText());
        assertEquals("Manager B", ((Label) role.getControl("nameap")).getText());
    }
}
