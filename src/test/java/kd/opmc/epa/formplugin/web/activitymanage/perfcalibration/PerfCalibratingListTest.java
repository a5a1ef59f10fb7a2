/*
 * The calibration list of an activity, opened from the process page: it lists the objects done
 * with the node before and those calibrating; confirming completes the calibrating ones (the
 * others are reported) and moves them to the calibrated list; without the process permission
 * nothing runs. Files not yet in the activity can be added there, and take calibrated results.
 */
package kd.opmc.epa.formplugin.web.activitymanage.perfcalibration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.form.container.TabPage;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class PerfCalibratingListTest {
    static ConsoleLauncher start(String list) {
        ConsoleLauncher start = new ConsoleLauncher();
        InputStream in = PerfCalibratingListTest.class.getResourceAsStream("/data/perfcalibration/perfcali.json");
        start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        start.execute("user 10");
        start.execute("grant epa_activity 37LTQSOQE94P");
        start.execute("open epa_processmanage pkid=2024000000001");
        // on the calibration node the page opens with its first tab's list
        if ("epa_perfcalibrated".equals(list)) {
            start.execute("page epa_processmanage");
            start.execute("click righttabap perfcalibrated");
        }
        return start;
    }

    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    void confirmsCalibration() {
        ConsoleLauncher start = start("epa_perfcalibrating");
        ListView list = (ListView) start.getCurrent();
        FormView process = (FormView) list.getParentView();
        assertEquals("epa_perfcalibrating", ((ListShowParameter) list.getFormShowParameter()).getBillFormId());
        assertEquals("王一", list.getShownRows().get(0).get("perffile.name"));
        assertEquals("合格", list.getShownRows().get(0).get("flop"));
        start.execute("select 0 1");
        start.execute("op calibration_confirmed");
        assertEquals("message: 数据总条数：2，成功：1，失败：1。 / 王一（P001）：评估对象已不在“校准中”列表。\r\n", last(list));
        assertEquals(1, list.getShownRows().size());
        assertEquals("已完成（2）", String.valueOf(((TabPage) process.getControl("perfcalibrated")).getText()));
        start.execute("close");
        start.execute("click righttabap perfcalibrated");
        assertEquals("李二", ((ListView) start.getCurrent()).getShownRows().get(0).get("perffile.name"));

        start.execute("close");
        start.execute("click righttabap perfcalibrating");
        list = (ListView) start.getCurrent();
        start.execute("user 11");
        start.execute("select 0");
        start.execute("op calibration_confirmed");
        assertEquals("error: 无“考核活动”的“执行过程管理”权限，请联系管理员。", last(list));
        assertEquals("30", list.getShownRows().get(0).get("nodestatus"));
    }

    @Test
    void addsFilesAtCalibration() {
        ConsoleLauncher start = start("epa_perfcalibrating");
        ListView list = (ListView) start.getCurrent();
        start.execute("op calibration_add");
        assertEquals("周四", ((ListView) start.getCurrent()).getShownRows().get(0).get("name"));
        start.execute("select 0");
        start.execute("op returndata");
        assertEquals("success: 添加成功", last(list));
        assertEquals("周四", list.getShownRows().get(0).get("perffile.name"));
        start.execute("select 0");
        start.execute("op perfcali_inputresult");
        assertEquals("epa_calibinputresult", start.getCurrent().getFormId());
    }
}
