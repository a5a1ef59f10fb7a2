/*
 * The indicator groups of an activity as cards, opened from its to-be-formulated list: a new group
 * is added as a card and shown, a group is deleted after the confirm, and a group whose objects are
 * formulating is shown for viewing and can't be edited.
 */
package kd.opmc.epa.formplugin.web.indicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Drives one console session through a single ordered script, so each step depends on the pages
 * and data the earlier steps left. After each close, getCurrent is read again to reach the page
 * now in front. The card entry taken from the set page is never re-read, and later size checks on
 * it see the rows that later steps added and removed. The script checks adding, then deleting,
 * then the view-only group and the refused edit, in that order.
 */
class IndicatorGroupSetEditPluginTest {
    @Test
    void addsRefusesEditAndDeletesGroups() throws Exception {
        ConsoleLauncher start = new ConsoleLauncher();
        // The path is relative, so the test only finds its data when run from the project root;
        // the bytes are decoded as UTF-8.
        start.loadData(new String(Files.readAllBytes(Paths.get("src/test/resources/data/indicator/indicatorgroup.json")), StandardCharsets.UTF_8));
        start.execute("open epa_tobeformaletemplate activity=3000001001 nodeindex=(int)1");
        start.execute("op indicatorgroupset");
        start.execute("close");
        // After the op and one close, the page in front is group 3000001201; one more close
        // reaches the set page.
        FormView group = start.getCurrent();
        assertEquals(3000001201L, (Object) group.getModel().getDataEntity().getPkValue());
        start.execute("close");
        FormView set = start.getCurrent();
        // The same collection is asserted after the add and after the delete without being fetched
        // again.
        DynamicObjectCollection cards = set.getModel().getEntryEntity("indicatorgroupentry");
        assertEquals(2, cards.size());

        start.execute("click newindicatorgroup");
        start.execute("set name Market");
        start.execute("op save");
        start.execute("close");
        // The count went from 2 to 3, and the new card is the last row, at index 2.
        assertEquals(3, cards.size());
        assertEquals("Market", cards.get(2).getString("indicatorgroup.name"));
        start.execute("close");
        start.execute("close");

        // The key is read before the delete because row 2 leaves the collection once the group is
        // deleted.
        Object market = cards.get(2).getDynamicObject("indicatorgroup").getPkValue();
        start.execute("op donothing_delete");
        start.execute("confirm yes");
        assertEquals(2, cards.size());
        // A null load shows the delete reached the stored group as well as the card.
        assertNull(BusinessDataServiceHelper.loadSingle(market, "epa_indicatorgroup"));

        // The page in front after the delete opens with VIEW status: it shows the group without
        // allowing edits.
        assertEquals(OperationStatus.VIEW, start.getCurrent().getFormShowParameter().getStatus());
        start.execute("close");
        start.execute("op donothing_edit");
        // Messages are read from the set page, and the refusal is the last one added.
        List<String> messages = set.getMessages();
        assertEquals("error: 存在制定对象引用了该“指标组”，并已启动或完成了指标制定，不支持编辑。", messages.get(messages.size() - 1));
    }
}
