/*
 * The object page of a scheme: the group and the responsible persons picked on the page are
 * written to the objects selected in its participant list.
 */
package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The data file is read through a relative path, so the test must run from the project root.
 */
class AssessObjectHomePluginTest {
    @Test
    void setsGroupAndResponsiblePersons() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/scheme/assessobject.json")), StandardCharsets.UTF_8));
        start.execute("open epa_assessobjecthome schemeId=3000000201");
        ListView list = (ListView) start.getCurrent();
        // The list is the current view; its parent is the home page, where the responsible-person
        // success message is posted.
        FormView home = (FormView) list.getParentView();
        start.execute("select 0");
        // changegroup opens a group picker whose pick is applied to the list row selected just
        // before.
        start.execute("op changegroup");
        start.execute("select 1");
        start.execute("op returndata");
        // The list refreshes its row with the new group name and posts its own success message.
        assertEquals("Sales group", list.getShownRows().get(0).get("assgroup.name"));
        assertEquals("success: 修改考核组成功", list.getMessages().get(list.getMessages().size() - 1));

        start.execute("select 0");
        // setresperson opens a person picker; picking rows 0 and 1 gives the selected object two
        // responsible persons.
        start.execute("op setresperson");
        start.execute("select 0 1");
        start.execute("op returndata");
        List<String> messages = home.getMessages();
        assertEquals("success: 设置考核责任人成功", messages.get(messages.size() - 1));
        // Reloaded from storage, object 3000000701 has group 3000000402 from the first pick and
        // two persons, the second with id 11.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(3000000701L, "epa_assessobject");
        assertEquals(3000000402L, object.getLong("assgroup.id"));
        assertEquals(2, object.getDynamicObjectCollection("resperson").size());
        assertEquals(11L, object.getDynamicObjectCollection("resperson").get(1).getLong("fbasedataid.id"));
    }
}
