/*
 * The card of one object scope's execution plans: a row per quarter with its plan, and deleting a
 * plan after the confirm, which needs the delete permission (the last one empties the card).
 */
package kd.opmc.epa.formplugin.web.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Opens the plan card of scheme 3000000201 for cycle type 3000000012 as user 10, with no
 * permission item granted yet, and reads its tree entry. It expects four rows: the first is Q1
 * with plan 3000000901, and the fourth has no plan. It then tries the confirmed delete of the
 * first row's plan twice. The first try ends with the delete permission error as the card's newest
 * message. After the entry's permission item is granted, the second try removes the record from
 * the store and leaves the card with no rows.
 */
class ExecuterSchemeViewPluginTest {
    @Test
    void listsQuartersAndDeletesPlan() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/scheme/executescheme.json")), StandardCharsets.UTF_8));
        start.execute("user 10");
        start.execute("open epa_scheme pkid=3000000201");
        start.execute("child epa_executeschemedynamic schemeId=3000000201 cycletype=3000000012");
        FormView card = start.getCurrent();
        DynamicObjectCollection rows = card.getModel().getEntryEntity("treeentryentity");
        assertEquals(4, rows.size());
        assertEquals("Q1", rows.get(0).getString("number"));
        assertEquals(3000000901L, rows.get(0).getLong("executescheme.id"));
        // The fourth row holds no plan reference at all, so the whole field reads null.
        assertNull(rows.get(3).get("executescheme"));

        start.execute("click treeentryentity 0");
        start.execute("op donothing_delete");
        start.execute("confirm yes");
        // Messages pile up on the card, so the newest one is the answer to this delete.
        List<String> messages = card.getMessages();
        assertEquals("error: 无“考核执行计划”的“删除”权限，请联系管理员。", messages.get(messages.size() - 1));
        // Granted only after the refused try, so the same click, delete and confirm sequence runs
        // once refused and once allowed.
        start.execute("grant epa_excutescheme_entry 4715e1f1000000ac");
        start.execute("op donothing_delete");
        start.execute("confirm yes");
        assertNull(BusinessDataServiceHelper.loadSingle(3000000901L, "epa_executescheme"));
        assertTrue(card.getModel().getEntryEntity("treeentryentity").isEmpty());
    }
}
