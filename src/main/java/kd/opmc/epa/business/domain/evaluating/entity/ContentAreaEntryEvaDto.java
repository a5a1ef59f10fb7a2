/*
 * The permission of an evaluation node on one area of the assessment table (by the area's
 * configuration id): shown, changeable, and the permissions on its fields.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.util.List;

public class ContentAreaEntryEvaDto {

    private Long areaPageInsId;
    private Boolean areaDisplayItem;
    private Boolean areaModifyItem;
    private List<ContentFieldEntryEvaDto> contentfieldentry;

    public Long getAreaPageInsId() {
        return areaPageInsId;
    }

    public void setAreaPageInsId(Long areaPageInsId) {
        this.areaPageInsId = areaPageInsId;
    }

    public Boolean getAreaDisplayItem() {
        return areaDisplayItem;
    }

    public void setAreaDisplayItem(Boolean areaDisplayItem) {
        this.areaDisplayItem = areaDisplayItem;
    }

    public Boolean getAreaModifyItem() {
        return areaModifyItem;
    }

    public void setAreaModifyItem(Boolean areaModifyItem) {
        this.areaModifyItem = areaModifyItem;
    }

    public List<ContentFieldEntryEvaDto> getContentfieldentry() {
        return contentfieldentry;
    }

    public void setContentfieldentry(List<ContentFieldEntryEvaDto> contentfieldentry) {
        this.contentfieldentry = contentfieldentry;
    }
}
