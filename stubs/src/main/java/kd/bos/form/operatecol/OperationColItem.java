/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: one
 * operation link in an operation column.
 */
package kd.bos.form.operatecol;

public class OperationColItem {
    private final String operationKey;
    private boolean locked;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
