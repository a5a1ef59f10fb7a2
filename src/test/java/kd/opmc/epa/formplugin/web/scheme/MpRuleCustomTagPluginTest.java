/*
 * A custom time tag added to a weighting rule: its name may not repeat a tag, its weight goes into
 * the rule's formula, and deleting it takes it out again.
 */
package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;

/**
 * Opens the weighting rule of scheme 3000000201 from mpruleset.json, switches weight setting to 2
 * and adds a tag. The tag form defaults its name to a numbered custom tag. The name q1 is refused
 * as a repeat, and the default name stays. The name Extra with weight 25 adds a term to the rule's
 * formula, and deleting the tag takes the term out again.
 */
class MpRuleCustomTagPluginTest {
    @Test
    void customTagWeightsGoIntoFormula() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/scheme/mpruleset.json")), StandardCharsets.UTF_8));
        start.execute("open epa_scheme pkid=3000000201");
        start.execute("child epa_mpruleset scheme=3000000201");
        // Kept here because the tag form opened by addtag becomes current, while the formula
        // assertions read this rule form.
        FormView rule = start.getCurrent();
        start.execute("set weightset 2");
        start.execute("click addtag");
        FormView tag = start.getCurrent();
        assertEquals("epa_mpruleentry", tag.getFormId());
        assertEquals("自定义标签1", tag.getModel().getValue("customname"));
        start.execute("set customname q1");
        List<String> messages = tag.getMessages();
        assertEquals("error: 自定义标签名称重复，请重新输入。", messages.get(messages.size() - 1));
        // The refused name is not kept: the field falls back to the value it had before.
        assertEquals("自定义标签1", tag.getModel().getValue("customname"));
        start.execute("set customname Extra");
        start.execute("set customweight 25.0");
        // Each term is name*weight% with two decimals, joined by +; the quarters still weigh 0.00
        // and the custom tag comes last.
        assertEquals("Q1*0.00%+Q2*0.00%+Q3*0.00%+Q4*0.00%+Extra*25.00%", rule.getModel().getValue("mpformula"));
        start.execute("op delete");
        // The delete runs on the tag form and still changes the rule form's formula, back to the
        // four quarter terms.
        assertEquals("Q1*0.00%+Q2*0.00%+Q3*0.00%+Q4*0.00%", rule.getModel().getValue("mpformula"));
    }
}
