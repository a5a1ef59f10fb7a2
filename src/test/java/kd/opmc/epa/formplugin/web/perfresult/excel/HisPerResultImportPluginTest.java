/*
 * Importing historical results: each row gets its period text from the year and period, and the
 * version of the person's performance file in force at the end of that period.
 */
package kd.opmc.epa.formplugin.web.perfresult.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.formplugin.web.perfresult.PerfResultEditTest;

class HisPerResultImportPluginTest {
    @Test
    void findsTheFileVersionOfThePeriod() {
        ConsoleLauncher start = PerfResultEditTest.load();
        start.execute("open epa_hisperresultimport");
        assertTrue(start.execute("import src/test/resources/data/perfresult/hisresults.json").contains("imported: 2 of 2"));
        DynamicObject first = BusinessDataServiceHelper.loadSingle("epa_hisperresultimport", new QFilter[]{new QFilter("period", "=", "H1")});
        assertEquals("2023H1", first.getString("assessperiod"));
        assertEquals(3000000032L, first.getLong("perffilef7.id"));
        DynamicObject second = BusinessDataServiceHelper.loadSingle("epa_hisperresultimport", new QFilter[]{new QFilter("period", "=", "H2")});
        assertEquals(3000000033L, second.getLong("perffilef7.id"));
    }
}
