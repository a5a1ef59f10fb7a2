/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its export framework).
 */
package kd.hr.expt.common.plugin;

/** The confirm shown before an export; the plug-in may change its text, entity and parameters. */
public class BeforeShowConfirmMessageEventArgs {

    private final String pageId;

    private final String entityNameDesc;

    private String formId;

    private String tips;

    private String extParams;

    public BeforeShowConfirmMessageEventArgs(String pageId, String formId, String entityNameDesc, String tips) {
        this.pageId = pageId;
        this.formId = formId;
        this.entityNameDesc = entityNameDesc;
        this.tips = tips;
    }

    public String getPageId() {
        return pageId;
    }

    public String getEntityNameDesc() {
        return entityNameDesc;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }
}
