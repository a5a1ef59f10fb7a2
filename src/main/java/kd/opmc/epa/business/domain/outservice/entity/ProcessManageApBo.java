/*
 * One tab of the process management page: its tab key, lab id and the bill form of its list.
 */
package kd.opmc.epa.business.domain.outservice.entity;

public class ProcessManageApBo {

    private final String tabName;
    private final String labId;
    private final String formId;

    public ProcessManageApBo(String tabName, String labId, String formId) {
        this.tabName = tabName;
        this.labId = labId;
        this.formId = formId;
    }

    public String getTabName() {
        return tabName;
    }

    public String getLabId() {
        return labId;
    }

    public String getFormId() {
        return formId;
    }
}
