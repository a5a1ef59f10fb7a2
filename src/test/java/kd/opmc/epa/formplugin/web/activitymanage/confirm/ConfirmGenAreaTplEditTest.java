/*
 * The evaluation detail of a general area indicator opened from the confirmed result page: titled
 * with the indicator and its weight, one card per handled evaluation with its comment, the score
 * hidden for a weighted form, and the indicator fields as the area configures them.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class ConfirmGenAreaTplEditTest {
    @Test
    void showsEvaluationsOfIndicator() {
        ConsoleLauncher start = ConfirmStart.openAreas();
        start.execute("page epa_gen_areains");
        start.execute("select entryentity 0");
        assertTrue(start.execute("op evalview").contains("opened: epa_confirm_genareatpl"));
        FormView detail = start.getCurrent();
        assertEquals("Sales（60.00%）的评估详情", detail.getTitle());
        assertEquals(1, detail.getModel().getEntryRowCount("entryentity"));
        assertEquals("Dan", ((DynamicObject) detail.getModel().getValue("handler", 0)).getString("name"));
        assertEquals("Good work", String.valueOf(detail.getModel().getValue("evaldes", 0)));
        assertFalse(detail.isVisible("oseap"));
        assertFalse(detail.isVisible("weight"));
        assertNull(((CardEntry) detail.getControl("entryentity")).getChildVisible().get("evalap#0"));
        String panel = String.valueOf(detail.getControlMetas().get("indicatorpanelap"));
        assertTrue(panel.contains("name=Goal：") && panel.contains("name=Sales") && panel.contains("name=60.00"));
    }
}
