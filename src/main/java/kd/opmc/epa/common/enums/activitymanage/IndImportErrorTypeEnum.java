/*
 * Kinds of blocking errors found when indicator scores are imported; once one is found the later
 * checks are skipped.
 */
package kd.opmc.epa.common.enums.activitymanage;

public enum IndImportErrorTypeEnum {

    ACTIVITY_ERROR,
    PREF_FILE_ERROR,
    AREA_ERROR,
    INDICATOR_ERROR
}
