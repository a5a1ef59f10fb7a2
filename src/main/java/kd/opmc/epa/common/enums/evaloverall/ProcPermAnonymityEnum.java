/*
 * Anonymity of earlier evaluators in a flow process permission (anonymous); anything else is
 * "not_anonymous".
 */
package kd.opmc.epa.common.enums.evaloverall;

public enum ProcPermAnonymityEnum {

    ANONYMOUS("anonymous");

    private final String code;

    ProcPermAnonymityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
