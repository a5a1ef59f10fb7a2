/*
 * The list of objects waiting for the performance summary, opened from the process page: summary
 * calculation weights each object's period results by the activity's rule and reports the objects
 * without any, ending the summary moves an object to the completed list, and the tab counts follow;
 * export writes the selected objects with their summary results; files not yet in the activity,
 * and files of the year's other cycles, can be added as objects waiting for summary; a summary
 * group picked for an object gives it the group's summary rule and its summary is calculated again
 * by it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.container.TabPage;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TobePerformSummaryListTest {
    /** The summary data loaded, as user 10 with the process permission. */
    static ConsoleLauncher load() {
        ConsoleLauncher start = new ConsoleLauncher();
        InputStream in = TobePerformSummaryListTest.class.getResourceAsStream("/data/performsummary/perfsum.json");
        start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        start.execute("user 10");
        start.execute("grant epa_activity 37LTQSOQE94P");
        return start;
    }

    /** That list opened by the process page of the activity (on the summary node, its first tab opens with the page). */
    static ConsoleLauncher start(String list) {
        ConsoleLauncher start = load();
        start.execute("open epa_processmanage pkid=2024000000001");
        if ("epa_perfsumcompleted".equals(list)) {
            start.execute("page epa_processmanage");
            start.execute("click righttabap performsumed");
        }
        return start;
    }

    @Test
    void sumCalculatesByRuleAndEndsSummary() {
        ConsoleLauncher start = start("epa_tobeperfsum");
        ListView list = (ListView) start.getCurrent();
        FormView process = (FormView) list.getParentView();
        assertEquals("epa_tobeperfsum", ((ListShowParameter) list.getFormShowParameter()).getBillFormId());
        assertEquals(2, list.getShownRows().size());
        start.execute("select 0 1");
        start.execute("op donothing_sumcal");
        assertEquals("84.0", String.valueOf(list.getShownRows().get(0).get("mpsop")));
        assertEquals("合格", list.getShownRows().get(0).get("mplop"));
        assertEquals("message: 总数：2，成功：1，失败：1。 / 李二（PF002）：汇总计算失败，未找到汇总计算所需要的数据。\r\n",
                list.getMessages().get(list.getMessages().size() - 1));

        start.execute("select 1");
        start.execute("op donothing_evalendsum");
        assertEquals("success: 结束汇总成功", list.getMessages().get(list.getMessages().size() - 1));
        assertEquals(1, list.getShownRows().size());
        assertEquals("待汇总（1）", String.valueOf(((TabPage) process.getControl("toperformsum")).getText()));
        assertEquals("已完成（2）", String.valueOf(((TabPage) process.getControl("performsumed")).getText()));
        start.execute("close");
        start.execute("click righttabap performsumed");
        assertEquals("李二", ((ListView) start.getCurrent()).getShownRows().get(0).get("perffile.name"));
    }

    /** The rows of the first sheet of the exported file, cells joined by "|". */
    static List<String> exported(String printed) throws IOException {
        return sheet(printed.substring(printed.indexOf("exported: ") + 10, printed.indexOf(".xls") + 4));
    }

    /** The rows of the first sheet of the file the view last sent its client as a download, cells joined by "|". */
    public static List<String> downloaded(FormView view) throws IOException {
        List<String> actions = view.getClientViewProxy().getActions();
        String action = actions.get(actions.size() - 1);
        assertTrue(action.startsWith("download "), action);
        return sheet(action.substring("download ".length()));
    }

    private static List<String> sheet(String path) throws IOException {
        List<String> rows = new ArrayList<>();
        try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(FileServiceFactory.getAttachmentFileService().download(path)))) {
            for (Row row : book.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(cell.getStringCellValue()));
                rows.add(String.join("|", cells));
            }
        }
        return rows;
    }

    @Test
    void exportsSelectedWaitingObjects() throws IOException {
        ConsoleLauncher start = start("epa_tobeperfsum");
        ListView list = (ListView) start.getCurrent();
        start.execute("select 1");
        start.execute("op export_from_impttpl_hr");
        List<String> rows = exported(start.execute("export perffile.number,perffile.name,mpsop,mplop"));
        assertEquals(2, rows.size());
        assertEquals("PF002|李二|88.5|2", rows.get(1));

        start.execute("select 1");
        start.execute("op donothing_evalendsum");
        start.execute("select 0");
        start.execute("close");
        start.execute("click righttabap performsumed");
        start.execute("select 0");
        start.execute("op export_from_impttpl_hr");
        assertEquals("PF002|李二|88.5|2", exported(start.execute("export perffile.number,perffile.name,mpsop,mplop")).get(1));
    }

    @Test
    void addsFilesNotInTheActivity() {
        ConsoleLauncher start = start("epa_tobeperfsum");
        ListView list = (ListView) start.getCurrent();
        start.execute("op perfsum_addperffiile");
        ListView files = (ListView) start.getCurrent();
        assertEquals(1, files.getShownRows().size());
        assertEquals("周四", files.getShownRows().get(0).get("name"));
        start.execute("select 0");
        start.execute("op returndata");
        assertEquals("success: 添加成功", list.getMessages().get(list.getMessages().size() - 1));
        assertEquals("周四", list.getShownRows().get(0).get("perffile.name"));
        assertEquals("20", list.getShownRows().get(0).get("nodestatus"));
    }

    @Test
    void setsSummaryGroupAndCalculatesByItsRule() {
        ConsoleLauncher start = start("epa_tobeperfsum");
        ListView list = (ListView) start.getCurrent();
        start.execute("select 0");
        start.execute("op groupsettingps");
        start.execute("select 1");
        start.execute("op returndata");
        assertEquals("84.0", String.valueOf(list.getShownRows().get(0).get("mpsop")));
        DynamicObject evalObj = BusinessDataServiceHelper.loadSingle(3000002001L, "epa_actevalobj");
        assertEquals(3000009002L, evalObj.getLong("mpgroup.id"));
        assertEquals(3000004001L, evalObj.getLong("mprealrule.id"));
        assertEquals("3", evalObj.getString("mprsource"));
    }

    @Test
    void addsFilesOfOtherCyclesOfTheYear() {
        ConsoleLauncher start = start("epa_tobeperfsum");
        start.execute("grant pmd_perffile 47150e89000000ac");
        ListView list = (ListView) start.getCurrent();
        start.execute("op addothercycle");
        ListView files = (ListView) start.getCurrent();
        assertEquals("epa_listf7tips", files.getFormId());
        assertEquals(1, files.getShownRows().size());
        assertEquals("周四", files.getShownRows().get(0).get("name"));
        start.execute("select 0");
        start.execute("op returndata");
        assertEquals("message: 数据总条数：1，添加成功：1，失败：0。", list.getMessages().get(list.getMessages().size() - 1));
        assertEquals("周四", list.getShownRows().get(0).get("perffile.name"));
        assertEquals(3000000501L, BusinessDataServiceHelper.loadSingle(list.getAllRows().get(0).getPrimaryKeyValue(),
                "epa_actevalobj").getLong("assgroup.id"));
    }
}
