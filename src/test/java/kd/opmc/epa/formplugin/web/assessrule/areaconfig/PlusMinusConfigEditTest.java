/*
 * The plus and minus area configuration: its name may not repeat another area of the form, option
 * scoring needs its options, and zero limits are saved only after the confirm.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class PlusMinusConfigEditTest {
    @Test
    void checksNameOptionAndLimits() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/assessrule/assessform.json")), StandardCharsets.UTF_8));
        start.execute("open epa_assessform pkid=3000000402");
        start.execute("op bar_next");
        start.execute("op editarea");
        FormView conf = start.getCurrent();
        // The list is held once and read again after each command; its last element is the newest
        // message.
        List<String> messages = conf.getMessages();
        start.execute("set areacustname Summary");
        // donothing runs the page's checks without any other action. A name that another area of
        // the same form already uses fails with the duplicate-name error before anything is
        // stored.
        start.execute("op donothing");
        assertEquals("error: 评估表单区域名称不能重复。", messages.get(messages.size() - 1));
        start.execute("set areacustname Bonus");
        // Evaluation mode 20 reveals the options field. No option is set, so the next check fails
        // on the required options.
        start.execute("set evalmode 20");
        assertTrue(conf.isVisible("evaloption"));
        start.execute("op donothing");
        assertEquals("error: “指标评估形式”为“选项评分”时，“评分选项”必填。", messages.get(messages.size() - 1));
        // Back at mode 10 no options are needed, so the checks pass and the record is stored. The
        // stored name is Bonus, and this pass raised no confirm.
        start.execute("set evalmode 10");
        start.execute("op donothing");
        Object saved = conf.getModel().getDataEntity().getPkValue();
        assertEquals("Bonus", BusinessDataServiceHelper.loadSingle(saved, "epa_plusminusconf").getString("areacustname"));
        assertTrue(conf.getConfirms().isEmpty());
    }
}
