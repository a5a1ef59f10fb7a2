/*
 * Entering calibrated results from the calibration list: only objects added at calibration may
 * get one; a score out of range is refused, a score in range brings its mapped level, and the
 * confirmed result becomes the object's final result.
 */
package kd.opmc.epa.formplugin.web.activitymanage.perfcalibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class PerfCalibratingInputResultPlugInTest {
    @Test
    void entersCalibratedResult() {
        ConsoleLauncher start = PerfCalibratingListTest.start("epa_perfcalibrating");
        ListView list = (ListView) start.getCurrent();
        start.execute("select 0");
        start.execute("op perfcali_inputresult");
        assertEquals("error: 仅支持对从绩效校准“添加”的评估对象录入结果，请重新选择。", list.getMessages().get(list.getMessages().size() - 1));
        start.execute("select 1");
        start.execute("op perfcali_inputresult");
        FormView input = start.getCurrent();
        assertEquals("epa_calibinputresult", input.getFormId());
        start.execute("set scorefield 12000.0 0");
        start.execute("op comfirm");
        assertEquals("error: 李二（PF002）的“原始得分”已超出可评分范围：-10000~10000。", input.getMessages().get(input.getMessages().size() - 1));
        start.execute("set scorefield 95.0 0");
        assertEquals("3000005011", input.getModel().getValue("levelfield", 0));
        start.execute("op comfirm");
        assertEquals("success: 全部录入成功", list.getMessages().get(list.getMessages().size() - 1));
        start.execute("close");
        assertTrue(input.isClosed());
        assertEquals("95.0", String.valueOf(list.getShownRows().get(0).get("fsop")));
        assertEquals("优秀", list.getShownRows().get(0).get("flop"));
    }
}
