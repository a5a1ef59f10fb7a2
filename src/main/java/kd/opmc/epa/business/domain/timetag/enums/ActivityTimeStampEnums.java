/*
 * The time tag that ends each assessment cycle type (year, half year, quarter, month); a
 * performance summary is only made on an activity of that tag. The cycle type ids are those
 * EvaluationActivityEdit reads as "pcycletype.id".
 */
package kd.opmc.epa.business.domain.timetag.enums;

public enum ActivityTimeStampEnums {
    YEAR(1363179570613844992L, "Y"),
    HALF_YEAR(1363179723043240960L, "H2"),
    QUARTER(1363180109330260992L, "Q4"),
    MONTH(1363180276724933632L, "M12");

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
