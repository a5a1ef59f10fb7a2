/*
 * The result confirmation detail of an object: refused when opened without a page (a typed link),
 * opened from the workflow task with agree and disagree (disagree asks for a reason); opened from
 * the confirmed list it shows the result page without those buttons; an object whose confirmation
 * the to-be-confirmed list started opens too.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ConfirmEvalObjDetailEditTest {
    @Test
    void confirmsOrShowsResult() {
        ConsoleLauncher start = ConfirmStart.open();
        assertTrue(start.execute("open epa_actevalobj_confirm pkid=3000000704").contains("cancelled: 禁止直接链接访问。"));
        assertTrue(start.execute("open epa_actevalobj_confirm pkid=3000000704 skipValidate=\"true\"").contains("opened: epa_confirmmsg_info"));
        start.execute("close");
        FormView detail = start.getCurrent();
        assertEquals("Dan的结果确认详情", detail.getTitle());
        assertTrue(detail.isVisible("agree"));
        assertTrue(start.execute("op confirm_complete").contains("success: 结果确认已完成"));
        assertFalse(detail.isVisible("agree"));
        assertTrue(start.execute("op disagree").contains("opened: epa_confirmtpl_disagree"));

        start = ConfirmStart.open();
        start.execute("close");
        start.execute("click righttabap confirmedap");
        String shown = start.execute("link perffile_name 0");
        assertTrue(shown.contains("opened: epa_actevalobj_confirm"));
        assertTrue(shown.contains("opened: epa_confirmmsg_info"));
        FormView fromList = (FormView) start.getCurrent().getParentView();
        assertFalse(fromList.isVisible("agree"));
        assertFalse(fromList.isVisible("disagree"));
    }

    @Test
    void opensAnObjectWhoseConfirmationWasStarted() {
        // starting confirmation saves the object's node as a bare id; reopened it is the node
        ConsoleLauncher start = ConfirmStart.open();
        start.execute("select 1 2");
        start.execute("op confirm_startup");
        String shown = start.execute("open epa_actevalobj_confirm pkid=3000000701 skipValidate=\"true\"");
        assertFalse(shown.contains("failed"), shown);
        assertTrue(shown.contains("opened: epa_confirmmsg_info"));
        start.execute("close");
        assertEquals("Ann的结果确认详情", start.getCurrent().getTitle());
    }
}
