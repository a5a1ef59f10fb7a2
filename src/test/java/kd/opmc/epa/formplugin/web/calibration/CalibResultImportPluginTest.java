/*
 * Importing calibration results: a row of an object in a calibration activity is refused, a
 * score with too many decimals and an unknown level are reported, and the other rows are marked
 * correct when the sheet has errors, so that nothing is stored; rows that pass are stored on their
 * objects as calibrated and final result, which the calibrating list shows when the import closes.
 */
package kd.opmc.epa.formplugin.web.calibration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CalibResultImportPluginTest {
    private final ConsoleLauncher start = new ConsoleLauncher();

    private ListView openImport() {
        start.loadData(new Scanner(getClass().getResourceAsStream("/data/calibration/calibration.json"), "UTF-8").useDelimiter("\\A").next());
        start.execute("user 30");
        start.execute("grant epa_actevalobj 47150e89000000ac");
        start.execute("grant epa_activity 37LTQSOQE94P");
        start.execute("open epa_perfcalibrating activity=3000000001 nodeindex=(int)3 prenode=(int)5");
        ListView calibrating = (ListView) start.getCurrent();
        start.execute("op donothing_importcalibresult");
        return calibrating;
    }

    @Test
    void validatesImportedRows() {
        openImport();
        String out = start.execute("import src/test/resources/data/calibration/calibresult.json");
        assertTrue(out.contains("import row 1: [评估对象正在参与校准活动校准中，不支持导入。]"), out);
        assertTrue(out.contains("import row 2: [第F列的字段“校准后得分”小数位不满足小数位要求：2位。, "
                + "第G列的字段“校准后等级”在等级规则中无此等级，可选等级包括（A,B,C）。]"), out);
        assertTrue(out.contains("import row 3: [数据校验正确。]"), out);
        assertNull(BusinessDataServiceHelper.loadSingle(3000008003L, "epa_actevalobj").get("fsop"));
    }

    @Test
    void storesImportedResults() {
        ListView calibrating = openImport();
        assertTrue(start.execute("import src/test/resources/data/calibration/calibresult_ok.json").contains("imported: 1 of 1"));
        DynamicObject evalObj = BusinessDataServiceHelper.loadSingle(3000008003L, "epa_actevalobj");
        assertEquals(0, new BigDecimal("88.5").compareTo(evalObj.getBigDecimal("csop")));
        assertEquals("2", evalObj.getString("clop"));
        assertEquals(3000000301L, evalObj.getLong("csoplevel.id"));
        assertEquals("20", evalObj.getString("calibtype"));
        assertEquals("30", evalObj.getString("calibstatus"));
        assertEquals(0, new BigDecimal("88.5").compareTo(evalObj.getBigDecimal("fsop")));
        assertEquals(false, evalObj.getBoolean("fsopisnull"));
        start.execute("close");
        start.execute("close");
        assertEquals(calibrating, start.getCurrent());
        Map<String, Object> shown = calibrating.getShownRows().get(0);
        assertEquals("Sun San", shown.get("perffile.name"));
        assertEquals("B", shown.get("flop"));
        assertEquals(0, new BigDecimal("88.5").compareTo(new BigDecimal(shown.get("fsop").toString())));
    }
}
