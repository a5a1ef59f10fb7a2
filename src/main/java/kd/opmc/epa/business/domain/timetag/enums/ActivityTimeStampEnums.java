/*
 * The time tag that ends each assessment cycle type (year, half year, quarter, month); a
 * performance summary is only made on an activity of that tag.
 */
package kd.opmc.epa.business.domain.timetag.enums;

public enum ActivityTimeStampEnums {
    YEAR(1010L, "Y"),
    HALF_YEAR(1020L, "H2"),
    QUARTER(1030L, "Q4"),
    MONTH(1040L, "M12");

    private final long cycleTypeId;
    private final String tag;

    ActivityTimeStampEnums(long cycleTypeId, String tag) {
        this.cycleTypeId = cycleTypeId;
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public static ActivityTimeStampEnums getEndTimeStampByType(Long cycleTypeId) {
        for (ActivityTimeStampEnums stamp : values()) {
            if (cycleTypeId != null && stamp.cycleTypeId == cycleTypeId) {
                return stamp;
            }
        }
        return null;
    }
}
