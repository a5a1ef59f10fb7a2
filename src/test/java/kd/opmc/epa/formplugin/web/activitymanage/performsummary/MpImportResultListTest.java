/*
 * Items imported from outside for an activity's summary: the import dialog opens on the selected
 * items with the list of the activity's imported items in it, validates the rows given to it
 * (changes to used or non-imported items, unknown objects, wrong names and too many decimals are
 * refused), stores the rows that pass (a known number changes its item, another row is a new item
 * of the object its file stands for) and refreshes the list when it closes. With no item chosen,
 * the dialog's download gives the empty import template.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class MpImportResultListTest {
    private static final String DATA = "src/test/resources/data/performsummary/";

    @Test
    void importsCalcItems() throws IOException {
        ConsoleLauncher start = TobePerformSummaryListTest.start("epa_tobeperfsum");
        start.execute("op viewcalcitem");
        start.execute("page epa_joinedmpresultmanage");
        start.execute("click tabap importresulttb");
        ListView imported = (ListView) start.getCurrent();
        start.execute("select 0");
        start.execute("op importcalcitem");
        ListView embedded = (ListView) start.getCurrent();
        FormView dialog = (FormView) embedded.getParentView();
        assertEquals("epa_mpcalcitemimport", dialog.getFormId());
        assertEquals("I3", embedded.getShownRows().get(0).get("number"));
        start.execute("page epa_mpcalcitemimport");
        start.execute("op downloaddata");
        assertEquals(Arrays.asList("number|timetag|sop|evaobj.perffile.name|lop", "I3|Q3|70|王一|2"),
                TobePerformSummaryListTest.downloaded(embedded));
        String log = start.execute("import " + DATA + "calcitems.json");
        assertTrue(log.contains("import row 1: [数据校验正确]"));
        assertTrue(log.contains("import row 2: [第D列的字段“数据编码”当前考核活动下，该数据已用于汇总计算，无法修改。, 第D列的字段“数据编码”非外部导入类型，无法修改。]"));
        assertTrue(log.contains("import row 3: [第F列的字段“姓名”与绩效档案不符。, 第J列的字段“分数”小数位须保持在4位以内。]"));
        assertTrue(log.contains("import row 4: [考核活动中无该评估对象。]"));
        assertTrue(log.contains("imported: 0 of 4"));
        assertTrue(start.execute("import " + DATA + "calcitem_ok.json").contains("imported: 2 of 2"));
        start.execute("close");
        assertTrue(dialog.isClosed());
        assertEquals(imported, start.getCurrent());
        assertEquals(2, imported.getShownRows().size());
        DynamicObject changed = BusinessDataServiceHelper.loadSingle(3000006003L, "epa_mpcalcitem");
        assertEquals(0, new BigDecimal("75.5").compareTo(changed.getBigDecimal("sop")));
        assertEquals("1", changed.getString("lop"));
        DynamicObject added = BusinessDataServiceHelper.loadSingle("epa_mpcalcitem", new QFilter[]{new QFilter("timetag", "=", "Q4")});
        assertEquals(3000002002L, added.getLong("evaobj.id"));
        assertEquals(2024000000001L, added.getLong("activity.id"));
        assertEquals("2", added.getString("lop"));
        assertTrue(added.getString("number").startsWith("MPCALCITEM"));
    }

    @Test
    void downloadsEmptyTemplateWithoutSelection() throws IOException {
        ConsoleLauncher start = TobePerformSummaryListTest.start("epa_tobeperfsum");
        start.execute("op viewcalcitem");
        start.execute("page epa_joinedmpresultmanage");
        start.execute("click tabap importresulttb");
        start.execute("op importcalcitem");
        start.execute("page epa_mpcalcitemimport");
        start.execute("op downloaddata");
        assertEquals(Arrays.asList("number|perffile.number|perffile.name|timetag|sop|lop|perfleve.number"),
                TobePerformSummaryListTest.downloaded((FormView) start.getCurrent()));
    }
}
