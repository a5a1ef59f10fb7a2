/*
 * Outcome of ending the interviews of several interview objects: how many were asked, ended and
 * refused, and the reasons of the refusals, one per line.
 */
package kd.opmc.epa.business.domain.interview.entity;

public class EndInterResultBo {

    private final int objCount;
    private int successCount;
    private final StringBuilder failMessage = new StringBuilder();
    private int failCount;

    public EndInterResultBo(int objCount) {
        this.objCount = objCount;
    }

    public void addSuccess() {
        successCount++;
    }

    public void addFail(String message) {
        failCount++;
        if (failMessage.length() > 0) {
            failMessage.append('\n');
        }
        failMessage.append(message);
    }

    public int getObjCount() {
        return objCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public String getFailMessage() {
        return failMessage.toString();
    }
}
