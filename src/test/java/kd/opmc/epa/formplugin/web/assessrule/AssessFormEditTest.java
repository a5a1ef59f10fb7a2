/*
 * The assessment form wizard: the next step checks the base fields and shows the area pages (person
 * information, the indicator area, summary); an area whose configuration was edited hands the new
 * configuration back, and saving the form keeps it.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.container.Tab;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class AssessFormEditTest {
    @Test
    void walksWizardAndKeepsEditedArea() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/assessrule/assessform.json")), StandardCharsets.UTF_8));
        start.execute("open epa_assessform pkid=3000000401");
        FormView form = start.getCurrent();
        assertTrue(form.isVisible("bar_next_btn"));
        start.execute("set name null");
        start.execute("op bar_next");
        assertEquals("error: 请填写\"name\"。", form.getMessages().get(form.getMessages().size() - 1));
        start.execute("set name Form1");
        start.execute("op bar_next");
        assertEquals("areapageap", ((Tab) form.getControl("tabap")).getCurrentTab());
        List<String> areas = form.getOpened().stream().map(form::getView).filter(v -> v != null)
                .map(v -> v.getFormId()).distinct().collect(Collectors.toList());
        assertTrue(areas.containsAll(java.util.Arrays.asList("epa_empinfoarea", "epa_normindctrarea", "epa_sumarea")));

        start.execute("op editarea");
        start.execute("set areacustname KPI");
        start.execute("op save");
        start.execute("close");
        long conf = form.getModel().getEntryEntity("areaconfentry").get(0).getLong("areaconfnew");
        assertEquals("KPI", BusinessDataServiceHelper.loadSingle(conf, "epa_normalconf").getString("areacustname"));
        start.execute("page epa_assessform");
        start.execute("op save");
        assertEquals(conf, BusinessDataServiceHelper.loadSingle(3000000401L, "epa_assessform")
                .getDynamicObjectCollection("areaconfentry").get(0).getLong("areaconf"));
    }
}
