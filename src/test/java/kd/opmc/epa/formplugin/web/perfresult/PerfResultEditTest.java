/*
 * The performance result form: picking a finished activity brings its period, scheme, score rule
 * and level system; picking a level fills the rule level rows; a score out of range is reset; the
 * result is stored and edited again with its level list; a second result of one file in one
 * activity is refused.
 */
package kd.opmc.epa.formplugin.web.perfresult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PerfResultEditTest {
    /** The result data loaded, as user 10 with the data permission on results. */
    public static ConsoleLauncher load() {
        ConsoleLauncher start = new ConsoleLauncher();
        InputStream in = PerfResultEditTest.class.getResourceAsStream("/data/perfresult/perfresult.json");
        // The \A delimiter matches only at the start of input, so next() returns the whole JSON
        // resource as one string; the stream is read from the test classpath, so the file must sit
        // under /data/perfresult there.
        start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        start.execute("user 10");
        // The grant is issued after switching to user 10, so every test that starts from load,
        // including the import tests that reuse it, acts as that user with that right on results.
        start.execute("grant epa_performanceresult 47150e89000000ac");
        return start;
    }

    @Test
    void fillsFromActivityAndLevel() {
        ConsoleLauncher start = load();
        start.execute("open epa_performanceresult");
        // The form is kept in a variable before the activity look-up opens, because
        // start.getCurrent() returns the look-up list once click activity runs, and every later
        // check must read the result form.
        FormView form = start.getCurrent();
        start.execute("set perffilef7 3000000031");
        start.execute("click activity");
        // Exactly one activity is offered for file 3000000031, so select 0 is known to pick it.
        assertEquals(1, ((kd.bos.mvc.list.ListView) start.getCurrent()).getShownRows().size());
        start.execute("select 0");
        // returndata hands the picked row back to the form, which then holds period 2024Y and
        // level system 3000000081, and its assesslevel combo offers two items, so the value 2 set
        // next is a valid choice.
        start.execute("op returndata");
        assertEquals("2024Y", form.getModel().getValue("assessperiod"));
        assertEquals(3000000081L, form.getModel().getDataEntity().getLong("perflevelf7.id"));
        assertEquals(2, ((ComboEdit) form.getControl("assesslevel")).getComboItems().size());
        start.execute("set assesslevel 2");
        // Choosing level 2 shows its text B and fills the first rule level row with level Low,
        // marked as shown in rank.
        assertEquals("B", String.valueOf(form.getModel().getValue("assessleveltext")));
        DynamicObject level = form.getModel().getEntryEntity("levelresultentity").get(0);
        assertEquals("Low", level.getString("rulelevel"));
        assertEquals(true, level.getBoolean("levelrankshow"));
        // 20000.0 exceeds the upper bound of 10000 in the message, so the form posts the error and
        // resets the score to zero; compareTo is used because BigDecimal.equals would also compare
        // scale, and 0.00 would not equal ZERO.
        start.execute("set score 20000.0");
        assertEquals("error: “综合绩效得分”已经超过限制范围：-10000~10000。", last(form.getMessages()));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) form.getModel().getValue("score")));
        // 88.5 lies inside -10000~10000, so it is kept and the save goes ahead with it.
        start.execute("set score 88.5");
        start.execute("op save");
        // The key is read after save and the record is loaded from storage instead of the form
        // model, so the check proves the rule level rows were persisted, not just shown.
        Object id = form.getModel().getDataEntity().getPkValue();
        assertEquals("Low", BusinessDataServiceHelper.loadSingle(id, "epa_performanceresult")
                .getDynamicObjectCollection("levelresultentity").get(0).getString("rulelevel"));
        // After refresh the combo must still hold two items, so a saved result rebuilds its level
        // list when reloaded.
        start.execute("op refresh");
        assertEquals(2, ((ComboEdit) form.getControl("assesslevel")).getComboItems().size());

        start.execute("open epa_performanceresult");
        // The second form is captured before its own look-up opens, for the same reason as the
        // first.
        FormView second = start.getCurrent();
        start.execute("set perffilef7 3000000032");
        start.execute("click activity");
        start.execute("select 0");
        start.execute("op returndata");
        assertEquals("tip: 一个绩效档案在一个考核活动下只能有一个结果。", last(second.getMessages()));
        // The refused pick leaves the activity field empty instead of keeping the chosen activity.
        assertNull(second.getModel().getValue("activity"));
    }

    @Test
    void savesActivityWithoutFile() {
        ConsoleLauncher start = load();
        start.execute("open epa_performanceresult");
        start.execute("click activity");
        start.execute("select 0");
        start.execute("op returndata");
        assertFalse(start.execute("op save").contains("NullPointerException"));
    }

    /**
     * Returns the newest message; an empty list makes get(-1) throw IndexOutOfBoundsException, so
     * it is only called after an action that posts a message.
     */
    static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }
}
