/*
 * Importing assessment objects into a scheme's participant list: the key fields can't be chosen,
 * rows whose responsible person is unknown or forbidden are dropped with a failure, and the others
 * are joined, an object already in the scheme (same performance file) overridden.
 */
package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class AssessObjectJoinInImportPluginTest {
    @Test
    void dropsRowsWithoutValidResponsiblePerson() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/scheme/assessobject.json")), StandardCharsets.UTF_8));
        start.execute("open epa_assessobjecthome schemeId=3000000201");
        ListView list = (ListView) start.getCurrent();
        String out = start.execute("import src/test/resources/data/scheme/assessobject_import.json");
        assertTrue(out.contains("import row 2: [导入失败，导入时找不到考核责任人.工号=u99的考核责任人。]"), out);
        assertTrue(out.contains("import row 3: [导入失败，导入时找不到考核责任人.工号=u12的考核责任人。]"), out);
        assertTrue(out.contains("imported: 2 of 4"), out);
        assertFalse(list.isVisible("radiofield"));
        assertEquals(Boolean.FALSE, list.getEnable().get("keyfields"));
        DynamicObjectCollection joined = QueryServiceHelper.query("epa_assessobject", "id,perfile,assgroup",
                new QFilter[]{new QFilter("scheme", "=", 3000000201L)}, "perfile");
        assertEquals(2, joined.size());
        assertEquals(3000000701L, joined.get(0).getLong("id"));
        assertEquals(3000000402L, joined.get(0).getLong("assgroup"));
        assertEquals(3000000503L, joined.get(1).getLong("perfile"));
    }
}
