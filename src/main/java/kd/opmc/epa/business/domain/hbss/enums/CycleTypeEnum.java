/*
 * Cycle type of an assessment scheme, by the reference code that the summary category fields
 * (mpsopcategory) hold.
 */
package kd.opmc.epa.business.domain.hbss.enums;

public enum CycleTypeEnum {

    /** 年度 */
    YEAR("Y");

    private final String ref;

    CycleTypeEnum(String ref) {
        this.ref = ref;
    }

    public String getRef() {
        return ref;
    }
}
