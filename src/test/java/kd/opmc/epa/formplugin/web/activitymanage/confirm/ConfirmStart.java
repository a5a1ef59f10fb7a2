/*
 * Opens the process page of activity 1001 of the confirmation data as the start does, with the
 * permissions the confirmation lists ask for; the page opens the to-be-confirmed list itself, and
 * its "confirming" tab the confirming list.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import kd.bos.mvc.console.ConsoleLauncher;

final class ConfirmStart {
    private ConfirmStart() {
    }

    static ConsoleLauncher open() {
        ConsoleLauncher start = new ConsoleLauncher();
        InputStream in = ConfirmStart.class.getResourceAsStream("/data/confirm/confirm.json");
        start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        start.execute("user 73");
        start.execute("grant epa_activity 37LTQSOQE94P");
        start.execute("grant epa_activity 47150e89000000ac");
        start.execute("open epa_processmanage pkid=1001");
        return start;
    }

    static ConsoleLauncher openConfirming() {
        ConsoleLauncher start = open();
        start.execute("close");
        start.execute("click righttabap confirmingap");
        return start;
    }
}
