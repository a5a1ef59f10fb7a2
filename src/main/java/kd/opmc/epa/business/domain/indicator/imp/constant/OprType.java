/*
 * Kind of an import or export task, as the task history list filters it (oprtype).
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

public enum OprType {

    /** 引入 */
    IMPORT("import");

    private final String value;

    OprType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
