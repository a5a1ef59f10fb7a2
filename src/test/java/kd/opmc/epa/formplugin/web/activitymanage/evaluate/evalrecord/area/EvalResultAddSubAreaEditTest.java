/*
 * The plus/minus area of an evaluation record: its name, score limits in the tips, its score at
 * the form's precision, and the detail dialog of a selected item.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.area;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.entity.Tips;
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.evalrecord.RecordStart;

class EvalResultAddSubAreaEditTest {
    @Test
    void showsLimitsAndScore() throws IOException {
        ConsoleLauncher start = RecordStart.start(3000000101L);
        FormView area = RecordStart.page(start, "epa_addsub_areains");
        assertEquals("Bonus", ((Label) area.getControl("lblareaname")).getText());
        assertEquals("3.00", ((Label) area.getControl("sozlab")).getText());
        Tips tips = (Tips) area.getControlMetas().get("tipsvector").get("tips");
        assertEquals("Bonus: 区域评分上下限：【-5-10】\r\n描述：Extra points", tips.toString());
        start.execute("select entryentity 0");
        start.execute("op evalview");
        assertEquals("评估详情-Innovation", start.getCurrent().getTitle());
    }
}
