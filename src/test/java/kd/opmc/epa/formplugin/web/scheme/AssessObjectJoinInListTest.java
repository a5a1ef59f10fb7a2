/*
 * The participant list of a scheme inside its object page: it shows the scheme's objects only and
 * their count on the page; changing the group offers the scheme's groups; the cycle dialog sets
 * the objects' start and end cycles; deleting an object removes it.
 */
package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The data file is read through a relative path, so the test must run from the project root.
 */
class AssessObjectJoinInListTest {
    @Test
    void listsAndRemovesSchemeObjects() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/scheme/assessobject.json")), StandardCharsets.UTF_8));
        start.execute("open epa_assessobjecthome schemeId=3000000201");
        ListView list = (ListView) start.getCurrent();
        // The object count label joinnumlab sits on the parent home page, not on the list.
        FormView home = (FormView) list.getParentView();
        // Only the one object of scheme 3000000201 is shown, and the count label agrees with it.
        assertEquals(1, list.getShownRows().size());
        assertEquals("Wang Wu", list.getShownRows().get(0).get("perfile.name"));
        assertEquals("1", ((Label) home.getControl("joinnumlab")).getText());

        start.execute("select 0");
        start.execute("op changegroup");
        // The group picker lists epa_assessgroup rows, two for this scheme; close discards it
        // without a choice, so the next select acts on the list again.
        ListView groups = (ListView) start.getCurrent();
        assertEquals("epa_assessgroup", groups.getEntityId());
        assertEquals(2, groups.getShownRows().size());
        start.execute("close");

        start.execute("select 0");
        // modifycycle opens the cycle dialog; the dates are typed in ISO form and sent back with
        // returndata.
        start.execute("op modifycycle");
        start.execute("set startTime 2024-01-01");
        start.execute("set endTime 2024-12-31");
        start.execute("op returndata");
        assertEquals("success: 修改参与考核周期成功", list.getMessages().get(list.getMessages().size() - 1));
        // %tF formats the stored end date as yyyy-MM-dd, so it can be compared as text.
        assertEquals("2024-12-31", String.format("%tF",
                BusinessDataServiceHelper.loadSingle(3000000701L, "epa_assessobject").getDate("endcycle")));

        start.execute("select 0");
        // Deleting the only object empties both the stored objects of the scheme and the shown
        // list.
        start.execute("op delete");
        assertTrue(QueryServiceHelper.query("epa_assessobject", "id", new QFilter[]{new QFilter("scheme", "=", 3000000201L)}).isEmpty());
        assertEquals(0, list.getShownRows().size());
    }
}
