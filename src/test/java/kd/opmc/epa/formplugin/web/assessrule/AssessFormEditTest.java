/*
 * The assessment form wizard: the next step checks the base fields and shows the area pages (person
 * information, the indicator area, summary); an area whose configuration was edited hands the new
 * configuration back, and saving the form keeps it; the add-area dialog's choice becomes a new area
 * row with a default configuration under the chosen name. A new form starts as a draft with a
 * numeric accuracy of 2, so filled in as the next step asks it goes on and its areas open for editing.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.EmpInfoAreaEditTest;

/**
 * Each test loads the assessform fixture from its file path and opens the wizard on an existing
 * form, a copy, or a new form. The next step, bar_next, validates the base fields and moves the
 * tab to areapageap, where each area is an opened child page. Running editarea on an area opens
 * its configuration; saving that hands the configuration id back to the form row's areaconfnew,
 * and saving the form then stores it in areaconf. The add-area dialog and the copy both end with
 * configurations of their own, not the source one.
 */
class AssessFormEditTest {
    @Test
    void walksWizardAndKeepsEditedArea() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/assessrule/assessform.json")), StandardCharsets.UTF_8));
        start.execute("open epa_assessform pkid=3000000401");
        FormView form = start.getCurrent();
        assertTrue(form.isVisible("bar_next_btn"));
        // Clearing the name makes the next step fail validation and keeps the wizard on the base
        // page.
        start.execute("set name null");
        start.execute("op bar_next");
        assertEquals("error: 请填写\"name\"。", form.getMessages().get(form.getMessages().size() - 1));
        start.execute("set name Form1");
        start.execute("op bar_next");
        assertEquals("areapageap", ((Tab) form.getControl("tabap")).getCurrentTab());
        // Opened page ids are mapped to views, ids without a view are skipped, and the form ids
        // are made distinct so repeated area types count once.
        List<String> areas = form.getOpened().stream().map(form::getView).filter(v -> v != null)
                .map(v -> v.getFormId()).distinct().collect(Collectors.toList());
        assertTrue(areas.containsAll(java.util.Arrays.asList("epa_empinfoarea", "epa_normindctrarea", "epa_sumarea")));

        // editarea runs on the wizard with no page switch; the configuration it opens is renamed,
        // saved and closed, and row 0 is then read for the new id.
        start.execute("op editarea");
        start.execute("set areacustname KPI");
        start.execute("op save");
        start.execute("close");
        // The new configuration id sits in areaconfnew until the form itself is saved, which
        // copies it into the stored areaconf.
        long conf = form.getModel().getEntryEntity("areaconfentry").get(0).getLong("areaconfnew");
        assertEquals("KPI", BusinessDataServiceHelper.loadSingle(conf, "epa_normalconf").getString("areacustname"));
        start.execute("page epa_assessform");
        // The page command makes the form current again so that save runs on it and not on a child
        // page.
        start.execute("op save");
        assertEquals(conf, BusinessDataServiceHelper.loadSingle(3000000401L, "epa_assessform")
                .getDynamicObjectCollection("areaconfentry").get(0).getLong("areaconf"));
    }

    @Test
    void addsAreaChosenInDialog() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/assessrule/assessform.json")), StandardCharsets.UTF_8));
        start.execute("open epa_assessform pkid=3000000401");
        FormView form = start.getCurrent();
        start.execute("op bar_next");
        start.execute("page epa_assessform");
        start.execute("click addarea");
        FormView dialog = start.getCurrent();
        assertEquals("epa_addareadlg", dialog.getFormId());
        assertEquals("添加区域", dialog.getTitle());
        // areareg 3 becomes the new row's areareg.id, and the plus-minus configuration created for
        // it takes the chosen name.
        start.execute("set areareg 3");
        start.execute("set areacustname Bonus");
        start.execute("op btnok");
        assertTrue(dialog.isClosed());
        DynamicObjectCollection rows = form.getModel().getEntryEntity("areaconfentry");
        // The new area is appended after the one existing row, so it is read at index 1.
        assertEquals(2, rows.size());
        assertEquals(3L, rows.get(1).getLong("areareg.id"));
        DynamicObject conf = BusinessDataServiceHelper.loadSingle(rows.get(1).getLong("areaconfnew"), "epa_plusminusconf");
        assertEquals("Bonus", conf.getString("areacustname"));
    }

    @Test
    void copyGetsItsOwnPlusMinusConfig() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/assessrule/assessform.json")), StandardCharsets.UTF_8));
        // iscopy opens form 3000000402 as a copy; after bar_next its first area points to a fresh
        // plus-minus configuration rather than 3000000702, with the name carried over.
        start.execute("open epa_assessform pkid=3000000402 iscopy=true");
        FormView form = start.getCurrent();
        start.execute("op bar_next");
        long conf = form.getModel().getEntryEntity("areaconfentry").get(0).getLong("areaconf");
        assertNotEquals(3000000702L, conf);
        assertEquals("Plus and minus", BusinessDataServiceHelper.loadSingle(conf, "epa_plusminusconf").getString("areacustname"));
    }

    @Test
    void newFormOpensItsAreasForEditing() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/assessrule/assessform.json")), StandardCharsets.UTF_8));
        start.execute("open epa_assessform");
        FormView form = start.getCurrent();
        // These five base fields are set one command at a time before the next step validates
        // them.
        for (String command : new String[]{"set number AF9", "set name Form9", "set scoresystem 3000000501", "set evalway 10",
                "set scorecalcway 10"}) {
            start.execute(command);
        }
        // execute returns the console output, so the absence of a failed marker means the next
        // step passed.
        assertFalse(start.execute("op bar_next").contains("failed"));
        assertEquals("areapageap", ((Tab) form.getControl("tabap")).getCurrentTab());
        // The helper from the person-area test is given the wizard and a form id and yields that
        // area's page.
        FormView person = EmpInfoAreaEditTest.area(form, "epa_empinfoarea");
        assertEquals(OperationStatus.EDIT, person.getFormShowParameter().getStatus());
        assertEquals(OperationStatus.EDIT, EmpInfoAreaEditTest.area(form, "epa_sumarea").getFormShowParameter().getStatus());
        // key3 is a person-information label, here showing the department caption.
        assertEquals("Department：", ((Label) person.getControl("key3")).getText());
    }
}
