/*
 * Area fields left out when an area's indicator grid is drawn for target setting: the evaluation
 * score is only filled in when evaluating.
 */
package kd.opmc.epa.common.constants;

public class AssessTableConfConstants {

    public static final String[] GEN_IGNORE_FIELD = {"evalscore"};

    public static final String[] ADD_SUB_IGNORE_FIELD = {"evalscore"};

    public static final String[] ATTACH_IGNORE_FIELD = {"evalscore"};
}
