/*
 * The formulation progress page, opened inside the process management page: the activity's flows in
 * the drop-down (default flow first, with object counts), one card per node of the chosen flow with
 * its object count, the last node with objects selected and its two lists opened, a click on another
 * card opening that node's lists; opened without the process management page it asks to be closed.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

class TargetFormulateProcessPluginTest {

    @Test
    void showsFlowsAndNodeCardsAndOpensNodeLists() throws IOException {
        ConsoleLauncher start = new ConsoleLauncher();
        try (InputStream in = getClass().getResourceAsStream("/data/targetformulate/formulate.json")) {
            start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        }
        start.execute("open epa_processmanage pkid=3000001001");
        start.execute("child epa_formulateprocess activity=3000001001 objectscope=3000000003");
        FormView view = (FormView) start.getCurrent().getParentView();
        ComboEdit flows = view.getControl("flowcombo");
        assertEquals("Standard（2）", flows.getComboItems().get(0).getCaption().getLocaleValue());
        assertEquals("Short（1）", flows.getComboItems().get(1).getCaption().getLocaleValue());
        assertEquals("3000000601", view.getModel().getValue("flowcombo"));
        DynamicObjectCollection cards = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, cards.size());
        assertEquals("Manager", cards.get(1).getString("flownode.nodename"));
        assertEquals("bottom", cards.get(1).getString("nodeposition"));
        assertEquals(1, cards.get(1).getInt("objnum"));
        assertEquals(1, ((CardEntry) view.getControl("entryentity")).getFocusRow());
        assertEquals(2, view.getOpened().size());
        assertEquals(view.getOpened().get(0), view.getPageCache().get("FORMULATOR_PAGE_ID"));
        ListShowParameter persons = (ListShowParameter) view.getView(view.getOpened().get(1)).getFormShowParameter();
        assertEquals("epa_formulatepersonview", persons.getBillFormId());
        assertEquals((Object) 4000000802L, persons.getCustomParam("flownode"));
        assertEquals(2, (int) persons.getCustomParam("nodeseq"));

        start.execute("page epa_formulateprocess");
        start.execute("click entryentity 0");
        persons = (ListShowParameter) view.getView(view.getPageCache().get("EVAL_OBJ_ID")).getFormShowParameter();
        assertEquals((Object) 4000000801L, persons.getCustomParam("flownode"));
        assertEquals(0, ((CardEntry) view.getControl("entryentity")).getFocusRow());

        start.execute("open epa_formulateprocess activity=3000001001 objectscope=3000000003");
        FormView alone = start.getCurrent();
        assertEquals(0, alone.getOpened().size());
        assertEquals("“考核活动>执行过程管理”中的数据发生了变化，请关闭页面并重新打开。", alone.getConfirms().get(0).message);
        start.execute("confirm yes");
        assertTrue(alone.isClosed());
    }
}
