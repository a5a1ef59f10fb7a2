/*
 * Importing performance results: a row of a known result number, a finished activity, a level of
 * the activity's level system and a score in range updates that result with the activity's period,
 * scheme and cycle, the file's person and the rule level rows of its level; a row failing those
 * checks is refused with each reason; a user without rights on the files' organizations imports
 * nothing.
 */
package kd.opmc.epa.formplugin.web.perfresult.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.opmc.epa.formplugin.web.perfresult.PerfResultEditTest;

class PerfResultImportPluginTest {
    @Test
    void importsValidRowsWithDerivedFields() {
        ConsoleLauncher start = PerfResultEditTest.load();
        start.execute("open epa_performanceresult");
        String log = start.execute("import src/test/resources/data/perfresult/results.json");
        assertTrue(log.contains("import row 2: [“绩效结果编码”在系统中未匹配到数据，无法更新，请检查数据。, “综合绩效等级”匹配不到下拉选项：“A”、“B”。, "
                + "“综合绩效得分”已经超过限制范围：-10000~10000。, 考核活动状态为“已结束”才能导入。]"), log);
        assertTrue(log.contains("imported: 1 of 2"), log);
        assertEquals(1, QueryServiceHelper.query("epa_performanceresult", "id", new QFilter[]{new QFilter("number", "=", "PR1")}).size());
        DynamicObject imported = BusinessDataServiceHelper.loadSingle(3000003001L, "epa_performanceresult");
        assertEquals(91.5, imported.getBigDecimal("score").doubleValue());
        assertEquals("10", imported.getString("datasource"));
        assertEquals("Y", imported.getString("period"));
        assertEquals(3000000081L, imported.getLong("schemef7.id"));
        assertEquals(3000000085L, imported.getLong("cycletype.id"));
        assertEquals("Bob", imported.getString("name"));
        assertEquals(52L, imported.getLong("person.id"));
        assertEquals("High", imported.getDynamicObjectCollection("levelresultentity").get(0).getString("rulelevel"));

        start.execute("user 11");
        log = start.execute("import src/test/resources/data/perfresult/results.json");
        assertTrue(log.contains("import row 1: [第1行数据校验不通过，错误码：11。]"), log);
        assertTrue(log.contains("imported: 0 of 2"), log);
    }
}
