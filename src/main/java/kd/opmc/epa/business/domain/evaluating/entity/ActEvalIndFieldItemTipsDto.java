/*
 * One line of the score tips of an indicator field: a label and its value.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

public class ActEvalIndFieldItemTipsDto {

    private final String name;
    private final String value;

    public ActEvalIndFieldItemTipsDto(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
