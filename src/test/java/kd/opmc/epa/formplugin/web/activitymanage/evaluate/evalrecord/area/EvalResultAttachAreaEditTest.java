/*
 * The attached-table area of an evaluation record is titled and described from its configuration.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.entity.Tips;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.RecordStart;

/**
 * Checks the label and the tips text of the attached-table area; the area shows no score, so only
 * the name and description are compared.
 */
class EvalResultAttachAreaEditTest {
    @Test
    void showsNameAndDescription() throws IOException {
        // The launcher is not kept, since no operation runs on this area after it opens.
        FormView area = RecordStart.page(RecordStart.start(3000000101L), "epa_attach_areains");
        assertEquals("Attachments", ((Label) area.getControl("lblareaname")).getText());
        // The tips text is the area name, a colon, then the description; unlike the plus/minus
        // area, no score limits come between them.
        Tips tips = (Tips) area.getControlMetas().get("tipsvector").get("tips");
        assertEquals("Attachments: 描述：Supporting files", tips.toString());
    }
}
