/*
 * The weighting rule of a quarterly scheme, opened from the scheme: one set of period boxes, the
 * scheme's quarters ticked; in custom mode the quarters' weights must sum to 100 before OK gives
 * the rule back to the scheme. A scheme's stored custom rule opens with its periods and weights.
 */
package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;

/**
 * Covers two schemes from mpruleset.json. For scheme 3000000201 the rule form has one q4 property.
 * That quarter is ticked and its panel shown, while the m1 panel is hidden. In weight setting 2,
 * OK is refused at 60 plus 30 and accepted once q4 adds 10, returning an MpRuleSetVO with mode 2
 * and the formula. For scheme 3000000202 the stored rule must open without failure, with Q2 ticked
 * and Q3 not, and its formula then follows the weights and ticks set afterwards.
 */
class MpRuleSetEditPluginTest {
    @Test
    void customWeightsMustSumTo100() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/scheme/mpruleset.json")), StandardCharsets.UTF_8));
        start.execute("open epa_scheme pkid=3000000201");
        start.execute("child epa_mpruleset scheme=3000000201");
        FormView view = start.getCurrent();
        // Counts properties named q4 in any case; a second set of period boxes on the type would
        // make this 2.
        assertEquals(1, view.getModel().getDataEntity().getDataEntityType().getProperties().stream()
                .filter(p -> "q4".equalsIgnoreCase(p.getName())).count());
        assertTrue((Boolean) view.getModel().getValue("q4"));
        assertTrue(view.isVisible("q4flexpanelap"));
        assertFalse(view.isVisible("m1flexpanelap"));
        start.execute("set weightset 2");
        // The weight panel is visible once weight setting 2 is chosen.
        assertTrue(view.isVisible("flexpanelap3"));
        start.execute("set q1weight 60.0");
        start.execute("set q2weight 30.0");
        start.execute("click btnok");
        List<String> messages = view.getMessages();
        // 60 plus 30 is 90, short of 100, so OK gives an error and the form stays open.
        assertEquals("error: 权重之和须=100", messages.get(messages.size() - 1));
        assertFalse(view.isClosed());
        start.execute("set q4weight 10.0");
        // 60 + 30 + 0 + 10 = 100; Q3 was never given a weight, so its term shows 0.00%.
        assertEquals("Q1*60.00%+Q2*30.00%+Q3*0.00%+Q4*10.00%", view.getModel().getValue("mpformula"));
        start.execute("click btnok");
        assertTrue(view.isClosed());
        // The rule handed back to the scheme carries mode 2 and the same formula text the form
        // showed.
        MpRuleSetVO rule = (MpRuleSetVO) view.getReturnData();
        assertEquals(2, rule.getMpmode());
        assertEquals("Q1*60.00%+Q2*30.00%+Q3*0.00%+Q4*10.00%", rule.getMpformulaForSave());
    }

    @Test
    void storedCustomRuleOpensWithItsPeriods() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/scheme/mpruleset.json")), StandardCharsets.UTF_8));
        start.execute("open epa_scheme pkid=3000000202");
        // The command's result text must not contain failed, so the stored rule has to open.
        assertFalse(start.execute("child epa_mpruleset scheme=3000000202").contains("failed"));
        FormView view = start.getCurrent();
        assertTrue((Boolean) view.getModel().getValue("q2"));
        assertFalse((Boolean) view.getModel().getValue("q3"));
        start.execute("set q2weight 30.0");
        start.execute("set q3 true");
        start.execute("set q3weight 10.0");
        // Q1 keeps its stored 60, Q2 and Q3 take the values set above, and no Q4 term appears in
        // this scheme's formula.
        assertEquals("Q1*60.00%+Q2*30.00%+Q3*10.00%", view.getModel().getValue("mpformula"));
    }
}
