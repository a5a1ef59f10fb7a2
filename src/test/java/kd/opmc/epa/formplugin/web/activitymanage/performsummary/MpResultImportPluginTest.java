/*
 * Importing summary results from the waiting list: the import dialog lists the objects waiting for
 * summary, and each row given to it must name such an object of this activity by its file number
 * and name, with a score within the activity's decimals and a level of its level system; a sheet
 * without errors updates those objects' summary score, level and its source.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;

class MpResultImportPluginTest {
    @Test
    void validatesImportedResults() throws IOException {
        ConsoleLauncher start = TobePerformSummaryListTest.start("epa_tobeperfsum");
        start.execute("op importmpresult");
        ListView waiting = (ListView) start.getCurrent();
        assertEquals("epa_mpresultimport", waiting.getParentView().getFormId());
        assertEquals(2, waiting.getShownRows().size());
        start.execute("page epa_mpresultimport");
        start.execute("op downloaddata");
        // the waiting objects (none chosen: all of them) with the list's columns
        assertEquals(Arrays.asList("mpsop|perffile.name|activity.number|mplop", "0|王一|ACT-2024|", "88.5|李二|ACT-2024|2"),
                TobePerformSummaryListTest.downloaded(waiting));
        String log = start.execute("import src/test/resources/data/performsummary/mpresults.json");
        assertTrue(log.contains("import row 1: [数据校验正确]"));
        assertTrue(log.contains("import row 2: [第B列的字段“考核活动编码”：非当前考核活动的编码。, 第E列的字段“员工姓名”：填写内容与绩效档案的“工号”不一致。, "
                + "第H列的字段“汇总得分”：已超过评估表单或结果汇总的小数位限制：1。, 第I列的字段“汇总等级”：考核活动所使用的“绩效等级”中未匹配到该“等级”。]"));
        assertTrue(log.contains("import row 3: [ “结果汇总>待汇总”列表找不到该数据。]"));
        assertTrue(log.contains("imported: 0 of 3"));

        log = start.execute("import src/test/resources/data/performsummary/mpresult_ok.json");
        assertTrue(log.contains("imported: 1 of 1"), log);
        DynamicObject updated = BusinessDataServiceHelper.loadSingle(3000002002L, "epa_actevalobj");
        assertEquals(86.5, updated.getBigDecimal("mpsop").doubleValue());
        assertEquals("2", updated.getString("mplop"));
        assertEquals(MpSopGenWayEnum.RESULT_IMPORT.getCode(), updated.getString("mpsopgenway"));
        assertEquals(3, QueryServiceHelper.query("epa_actevalobj", "id",
                new QFilter[]{new QFilter("activity", "=", 2024000000001L)}).size());
    }

    @Test
    void importsOnlyIntoSelectedObjects() {
        ConsoleLauncher start = TobePerformSummaryListTest.start("epa_tobeperfsum");
        start.execute("select 0");
        start.execute("op importmpresult");
        assertEquals(1, ((ListView) start.getCurrent()).getShownRows().size());
        start.execute("page epa_mpresultimport");
        // the row names 李二, who is waiting but was not selected
        String log = start.execute("import src/test/resources/data/performsummary/mpresult_ok.json");
        assertTrue(log.contains("imported: 0 of 1"), log);
        assertEquals(88.5, BusinessDataServiceHelper.loadSingle(3000002002L, "epa_actevalobj").getBigDecimal("mpsop").doubleValue());
    }
}
