/*
 * Adding assessment objects to a scheme from its participant list: join-in with no rows is
 * refused; performance files picked in the look-up (those not in the scheme yet) become rows in
 * the scheme's default group and are joined to the scheme.
 */
package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The data file is read through a relative path, so the test must run from the project root.
 */
class AssessObjectEditTest {
    @Test
    void joinsPickedPerfFiles() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/scheme/assessobject.json")), StandardCharsets.UTF_8));
        start.execute("user 10");
        // Two rights are granted, one on performance files and one on assessment objects, before
        // the object page is opened.
        start.execute("grant pmd_perffile 47150e89000000ac");
        start.execute("grant epa_assessobject 47156aff000000ac");
        start.execute("open epa_assessobjecthome schemeId=3000000201");
        // op add opens the join-in form, which becomes current and is kept in edit for all later
        // checks.
        start.execute("op add");
        FormView edit = start.getCurrent();
        assertEquals("epa_assessobject_joinin", edit.getFormId());
        // Joining in before any row exists gives the empty-data tip and stores nothing.
        start.execute("op joinin");
        List<String> messages = edit.getMessages();
        assertEquals("tip: 没有需要保存的数据，请添加数据", messages.get(messages.size() - 1));

        start.execute("op addassessobject");
        ListView lookUp = (ListView) start.getCurrent();
        // Only two files are offered, those not yet in the scheme, and select 0 1 picks both.
        assertEquals(2, lookUp.getShownRows().size());
        start.execute("select 0 1");
        start.execute("op returndata");
        DynamicObjectCollection rows = edit.getModel().getEntryEntity("assessobjectentryentity");
        assertEquals(2, rows.size());
        // Each picked file becomes a row already carrying the scheme's default group 3000000401
        // and scope 3000000301.
        assertEquals(3000000401L, rows.get(1).getLong("group.id"));
        assertEquals(3000000301L, rows.get(1).getLong("assessscope.id"));
        start.execute("op joinin");
        // Sorting by perfile puts file 3000000503 last; three objects result, the one already in
        // the scheme plus the two joined.
        DynamicObjectCollection joined = QueryServiceHelper.query("epa_assessobject", "perfile,assgroup",
                new QFilter[]{new QFilter("scheme", "=", 3000000201L)}, "perfile");
        assertEquals(3, joined.size());
        assertEquals(3000000503L, joined.get(2).getLong("perfile"));
        assertEquals(3000000401L, joined.get(2).getLong("assgroup"));
    }
}
