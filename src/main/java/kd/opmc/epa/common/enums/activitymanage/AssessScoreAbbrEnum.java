/*
 * Abbreviations of the scores and levels an evaluation object carries; each code is the field key
 * holding that value.
 */
package kd.opmc.epa.common.enums.activitymanage;

import java.util.Locale;

public enum AssessScoreAbbrEnum {

    IES, SOI, SOZ, SOP, LOP, SOAT, LEVELOAT, SATCS, SATCL, SOAC, LOAC, MSOAC, MLOAC, MPSOP, MPLOP, CSOP, FSOP,
    FLOP, CFSOP, CFLOP;

    public String getCode() {
        return name().toLowerCase(Locale.ROOT);
    }
}
