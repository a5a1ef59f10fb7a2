/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its import framework).
 */
package kd.hr.impt.common.plugin;

/** The import start page is loaded; the plug-in may hand parameters on to the later hooks. */
public class AfterLoadStartPageEventArgs {

    private final String pageId;

    private String extParams;

    public AfterLoadStartPageEventArgs(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getExtParams() {
        return extParams;
    }

    public void setExtParams(String extParams) {
        this.extParams = extParams;
    }
}
