/*
 * The plus/minus area embedded in the confirmed result page: its name and description tip from its
 * configuration, its score and each item's numbers at the form's precision, the configured item
 * column with its header, and the evaluation detail page of a selected item.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.area;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ConfirmStart;

class ConfirmAddSubAreaEditTest {
    @Test
    void showsAreaAtFormPrecision() {
        ConsoleLauncher start = ConfirmStart.openAreas();
        start.execute("page epa_confirm_addsubarea");
        FormView area = start.getCurrent();
        assertEquals("Bonus", ((Label) area.getControl("lblareaname")).getText());
        assertEquals("Bonus: 描述：Extra points", String.valueOf(area.getControlMetas().get("lblareaname").get("tips")));
        assertEquals(new BigDecimal("3.46"), area.getModel().getValue("soz"));
        assertEquals(new BigDecimal("3.46"), area.getModel().getValue("ies", 0));
        assertTrue(area.isVisible("indctrname"));
        assertTrue(area.getClientViewProxy().getActions().contains("entryentity.setColProp[indctrname, header, Item]"));
        start.execute("select entryentity 0");
        assertTrue(start.execute("op evalview").contains("opened: epa_confirm_addsubareatpl"));
        FormView detail = start.getCurrent();
        assertEquals(Long.valueOf(3000001521L), detail.getFormShowParameter().getCustomParam("indicatorId"));
        assertEquals("评估详情", detail.getTitle());
        // its plug-in shows the item's records; the rule's calculation way is not a sum, so no score column
        assertFalse(detail.isVisible("oseap"));
    }
}
