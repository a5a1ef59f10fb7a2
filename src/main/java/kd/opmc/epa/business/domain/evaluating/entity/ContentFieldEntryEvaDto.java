/*
 * The permission of an evaluation node on one field of an area: shown, changeable, required.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

public class ContentFieldEntryEvaDto {

    /**
     * Id of the area field these flags apply to; nothing in this class ties it to a particular
     * area.
     */
    private Long areaFieldId;
    /**
     * Boxed flags: each stays null until its setter runs, so a reader must treat null as unset
     * rather than as false.
     */
    private Boolean fieldDisplayItem;
    private Boolean fieldModifyItem;
    private Boolean fieldMustInputItem;

    public Long getAreaFieldId() {
        return areaFieldId;
    }

    public void setAreaFieldId(Long areaFieldId) {
        this.areaFieldId = areaFieldId;
    }

    public Boolean getFieldDisplayItem() {
        return fieldDisplayItem;
    }

    public void setFieldDisplayItem(Boolean fieldDisplayItem) {
        this.fieldDisplayItem = fieldDisplayItem;
    }

    public Boolean getFieldModifyItem() {
        return fieldModifyItem;
    }

    public void setFieldModifyItem(Boolean fieldModifyItem) {
        this.fieldModifyItem = fieldModifyItem;
    }

    /**
     * Returned as stored; unboxing it directly throws NullPointerException when it was never set.
     */
    public Boolean getFieldMustInputItem() {
        return fieldMustInputItem;
    }

    public void setFieldMustInputItem(Boolean fieldMustInputItem) {
        this.fieldMustInputItem = fieldMustInputItem;
    }
}
