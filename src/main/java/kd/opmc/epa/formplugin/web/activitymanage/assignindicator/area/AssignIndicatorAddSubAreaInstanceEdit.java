/*
 * Drives the page of one plus/minus area instance inside an indicator-assignment parent page. The
 * base class decides what may be added, edited or deleted at the current flow node; this class
 * names the indicator page it opens and reads the workflow task id from its show parameter.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import kd.bos.dataentity.utils.ObjectUtils;

/**
 * 加减分区域编辑界面
 */
public class AssignIndicatorAddSubAreaInstanceEdit extends AssignIndicatorAreaInstanceEdit {

    /**
     * Form id returned to the base class for this area's indicator page.
     */
    @Override
    protected String getIndicatorPageId() {
        return "epa_addsubareaind_assign";
    }

    /**
     * Reads taskId from this page's own show parameter. An empty value gives null, a String is
     * parsed, and any other value is taken as a Long.
     */
    @Override
    protected Long getTaskId() {
        Object taskId = this.getView().getFormShowParameter().getCustomParam("taskId");
        if (ObjectUtils.isEmpty(taskId)) {
            return null;
        }
        long aLong;
        if (taskId instanceof String) {
            aLong = Long.parseLong((String)taskId);
        } else {
            aLong = (Long)taskId;
        }
        return aLong;
    }
}
