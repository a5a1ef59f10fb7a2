/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: what a
 * lock request names (data object, group, entity, operation).
 */
package kd.bos.mutex.impl;

/**
 * Holds a lock request's fields; groupId has no setter, so a request made with the empty
 * constructor keeps a null group.
 */
public class MutexLockInfo {

    private String dataObjId;
    private String dataObjNumber;
    private String groupId;
    private String entityNumber;
    private String operationKey;
    private boolean strict;
    private String callSource;

    public MutexLockInfo() {
    }

    public MutexLockInfo(String dataObjId, String dataObjNumber, String groupId, String entityNumber,
            String operationKey, boolean strict, String callSource) {
        this.dataObjId = dataObjId;
        this.dataObjNumber = dataObjNumber;
        this.groupId = groupId;
        this.entityNumber = entityNumber;
        this.operationKey = operationKey;
        this.strict = strict;
        this.callSource = callSource;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public void setDataObjId(String dataObjId) {
        this.dataObjId = dataObjId;
    }

    public String getDataObjNumber() {
        return dataObjNumber;
    }

    public void setDataObjNumber(String dataObjNumber) {
        this.dataObjNumber = dataObjNumber;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public String getCallSource() {
        return callSource;
    }

    public void setCallSource(String callSource) {
        this.callSource = callSource;
    }
}
