/*
 * The evaluation record list of the evaluation page at the second node: clicking the summary
 * records opens the node list, whose title shows the first node's score and whose role card shows
 * the node's role, handler, score and comment as the node's score scope allows.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ActEvalObjIndFlowNodeEditTest {
    @Test
    void showsTheEarlierRolesRecord() {
        ConsoleLauncher start = EvalDetailStart.start("detail.json", "open epa_actevalobj_evalmsg batchTaskId=\"3000009003\"",
                "page epa_actevalobj_eval", "click sumarearecordaction");
        FormView role = start.getCurrent();
        assertEquals("epa_actevalind_flowrole", role.getFormId());
        assertEquals("epa_actevalind_flownode", ((FormView) role.getParentView()).getFormId());
        assertEquals("Manager", ((Label) role.getControl("roleap")).getText());
        assertEquals("Manager B", ((Label) role.getControl("nameap")).getText());
        assertEquals("75", ((Label) role.getControl("soeap")).getText());
        assertEquals("Solid work", ((Label) role.getControl("descap")).getText());
        assertTrue(role.isVisible("soepanel"));
        assertTrue(String.valueOf(((FormView) role.getParentView()).getControlMetas().get("nodecontainerap")).contains("节点得分：75"));
    }
}
