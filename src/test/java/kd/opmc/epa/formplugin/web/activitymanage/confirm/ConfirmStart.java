/*
 * Opens the process page of activity 3000001001 (or another) of the confirmation data as the start does,
 * with the permissions the confirmation lists ask for; the page opens the to-be-confirmed list
 * itself, and its "confirming" tab the confirming list. Activity 3000001005's confirmed object shows a
 * result page with one embedded page per area.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import kd.bos.mvc.console.ConsoleLauncher;

public final class ConfirmStart {
    private ConfirmStart() {
    }

    static ConsoleLauncher open() {
        return open(3000001001L);
    }

    static ConsoleLauncher open(long activityId) {
        ConsoleLauncher start = new ConsoleLauncher();
        InputStream in = ConfirmStart.class.getResourceAsStream("/data/confirm/confirm.json");
        start.loadData(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        start.execute("user 73");
        start.execute("grant epa_activity 37LTQSOQE94P");
        start.execute("grant epa_activity 47150e89000000ac");
        start.execute("open epa_processmanage pkid=" + activityId);
        return start;
    }

    static ConsoleLauncher openConfirming() {
        return openConfirming(3000001001L);
    }

    static ConsoleLauncher openConfirming(long activityId) {
        ConsoleLauncher start = open(activityId);
        start.execute("close");
        start.execute("click righttabap confirmingap");
        return start;
    }

    /** The confirmed result page of activity 3000001005's object from the confirmed list, with its areas. */
    public static ConsoleLauncher openAreas() {
        ConsoleLauncher start = open(3000001005L);
        start.execute("click righttabap confirmedap");
        start.execute("link perffile_name 0");
        return start;
    }
}
