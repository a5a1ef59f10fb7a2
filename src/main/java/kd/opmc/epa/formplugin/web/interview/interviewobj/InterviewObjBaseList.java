/*
 * Base of the lists of interview objects of an interview activity: a white list flush with the
 * page, with the sequence, avatar and performance file name and number columns pinned.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;

public class InterviewObjBaseList extends HRDataBaseList {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BosListUtil.setListBgColor(getView(), "#ffffff");
        BosListUtil.setGripAndMargin(getView());
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        for (String column : Arrays.asList("fseq", "person.headsculpture", "perffile.name", "perffile.billno")) {
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        }
    }
}
