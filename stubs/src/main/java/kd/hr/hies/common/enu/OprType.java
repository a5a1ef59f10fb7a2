/*
 * Stand-in, written from this project's calls, for the HR base platform's enum of this name.
 */
package kd.hr.hies.common.enu;

/** The kind of an import or export task. */
public enum OprType {
    IMPORT("import");

    private final String value;

    OprType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
