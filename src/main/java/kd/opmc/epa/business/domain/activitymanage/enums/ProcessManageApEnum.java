/*
 * The tabs of the process management page: each tab key, the lab (fixed panel id or assessment
 * node id) it belongs to and the bill form its list shows.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

import kd.opmc.epa.common.constants.PassNodeConstants;

/**
 * Each constant ties a page tab key to a lab id and the list form that tab shows. Several
 * constants share a tab (JOINED and ADD both use "joinedap") or a lab, so neither the tab nor the
 * lab alone picks out one constant.
 */
public enum ProcessManageApEnum {
    /**
     * The negative lab ids are fixed panels, not assessment nodes; ADD and EXITED both use "-6".
     */
    JOINED("joinedap", "-2", "epa_actevalobjjoined"),
    ADD("joinedap", "-6", "epa_actevalobjjoined"),
    EXITED("planpartap", "-6", "epa_actevalobjexited"),
    COOPERATOR("coorganizerap", "-7", "epa_cooporganizer"),
    /**
     * Node lab ids are node constants turned into strings so that they compare with the string ids
     * of the fixed panels. The indicator-setting node has three tabs: waiting, in progress and
     * done.
     */
    TO_BE_FORMULATED("tobeformulatedap", String.valueOf(PassNodeConstants.SET_INDICATOR), "epa_tobetargetformulate"),
    TARGET_FORMULATING("formulatingap", String.valueOf(PassNodeConstants.SET_INDICATOR), "epa_targetformulating"),
    TARGET_FORMULATED("formulatedap", String.valueOf(PassNodeConstants.SET_INDICATOR), "epa_targetformulated"),
    TO_BE_EVALUATED("tobeevaluatedap", String.valueOf(PassNodeConstants.EVALUATE_PERF), "epa_tobeevaluated"),
    EVALUATING("evaluatingap", String.valueOf(PassNodeConstants.EVALUATE_PERF), "epa_evaluating"),
    EVALUATED("evaluatedap", String.valueOf(PassNodeConstants.EVALUATE_PERF), "epa_evaluated"),
    /**
     * The summary and calibration nodes each have only two tabs, while evaluation and confirmation
     * each have three.
     */
    TO_BE_PERFORM_SUMMARY("toperformsum", String.valueOf(PassNodeConstants.SUMMARY_PERFORMANCE), "epa_tobeperfsum"),
    PERFORM_SUMMARYED("performsumed", String.valueOf(PassNodeConstants.SUMMARY_PERFORMANCE), "epa_perfsumcompleted"),
    PERF_CALIBRATING("perfcalibrating", String.valueOf(PassNodeConstants.CARLIBRATE_PERFORMANCE), "epa_perfcalibrating"),
    PERF_CALIBRATED("perfcalibrated", String.valueOf(PassNodeConstants.CARLIBRATE_PERFORMANCE), "epa_perfcalibrated"),
    TO_BE_CONFIRMED("tobeconfirmedap", String.valueOf(PassNodeConstants.CONFIRM_PERFRESULT), "epa_tobeconfirmed"),
    CONFIRMING("confirmingap", String.valueOf(PassNodeConstants.CONFIRM_PERFRESULT), "epa_confirming"),
    CONFIRMED("confirmedap", String.valueOf(PassNodeConstants.CONFIRM_PERFRESULT), "epa_confirmed");

    private final String tab;
    private final String labId;
    private final String formId;

    ProcessManageApEnum(String tab, String labId, String formId) {
        this.tab = tab;
        this.labId = labId;
        this.formId = formId;
    }

    public String getTab() {
        return tab;
    }

    /**
     * The lab id is a string, whether it is a panel id such as "-2" or a node id.
     */
    public String getLabId() {
        return labId;
    }

    public String getFormId() {
        return formId;
    }
}
