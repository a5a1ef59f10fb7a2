/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Ids of the preset node types (pbs_flowdefnode.nodetype).
 */
package kd.opmc.pbs.common.constants;

public class NodeTypeConstants {

    public static final Long INDICATOR_FORMULATE = 1010L;

    public static final Long INDICATOR_AUDIT = 1020L;

    public static final Long INDICATOR_CONFIRM = 1030L;

    public static final Long BATCH_EVALUSUMSCORE = 1040L;

    public static final Long BATCH_ADJUSTSUMSCORE = 1050L;

    public static final Long CALIBRATION_CALIBRATE = 1060L;

    public static final Long CALIBRATION_AUDIT = 1070L;
}
