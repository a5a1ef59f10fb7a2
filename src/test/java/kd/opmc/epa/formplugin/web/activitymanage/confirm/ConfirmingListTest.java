/*
 * The confirming list of the process page: statuses as text and the current handler of a
 * confirming object; adjusting the result refused without a selected row; urging it after the confirm
 * box; re-initiating refused for an object that is not in disagreement.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.console.ConsoleLauncher;
import kd.bos.mvc.list.ListView;

class ConfirmingListTest {
    @Test
    void urgesConfirmingAndRefusesReinitiating() {
        ConsoleLauncher start = ConfirmStart.openConfirming();
        ListView list = (ListView) start.getCurrent();
        assertEquals("bos_list", list.getFormId());
        Map<String, Object> dan = list.getShownRows().get(3);
        assertEquals("确认中", dan.get("nodestatus"));
        assertEquals("DanU14", dan.get("currenthandler"));
        assertEquals("待申诉", list.getShownRows().get(2).get("nodestatus"));

        assertTrue(start.execute("op confirm_updateresult").contains("tip: 不支持批量修改结果，请重新选择单条数据。"));
        start.execute("select 3");
        assertTrue(start.execute("op confirm_urge").contains("confirm: 已选择1人，发起催办后，对应人员将收到通知。"));
        assertTrue(start.execute("confirm yes").contains("success: 催办消息发送成功。"));
        start.execute("select 3");
        assertTrue(start.execute("op confirm_reconfirm").contains("error: 状态为“不认同”的数据才能再次发起确认。"));
    }
}
