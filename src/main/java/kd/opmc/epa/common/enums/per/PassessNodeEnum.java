/*
 * Assessment nodes of an activity's time plan that the process page tells apart.
 */
package kd.opmc.epa.common.enums.per;

import kd.opmc.epa.common.constants.PassNodeConstants;

public enum PassessNodeEnum {

    /** 结果确认 */
    RESULT_CONFIRMATION(PassNodeConstants.CONFIRM_PERFRESULT);

    private final Long value;

    PassessNodeEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
