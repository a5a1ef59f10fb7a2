/*
 * How an evaluation object finished its evaluation ("evalfinishtype").
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

public enum EvalfinishtypeEnum {
    FINISHED_UPDATE_EVAL("20"),
    NOPART_EVAL("30"),
    HANDWORK_INPUT("40");

    private final String type;

    EvalfinishtypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
