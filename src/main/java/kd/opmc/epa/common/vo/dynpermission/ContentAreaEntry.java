/*
 * Permission of one content area (an area instance of the assessment form) in a dynamic
 * permission, with the permissions of its fields.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.util.List;

/**
 * Holds the permissions of one content area in a dynamic permission, plus the permissions of each
 * field in that area. It is a plain mutable bean with no checks, so each getter returns exactly
 * what was last set, null included.
 */
public class ContentAreaEntry {

    private Long areapageId;
    private Long areapageInsId;
    private String areapageInsname;
    /**
     * The flags are boxed Booleans, so an unset flag reads as null rather than false, and unboxing
     * it without a null check throws.
     */
    private Boolean areaDisplay;
    private Boolean areaModify;
    /**
     * These settings are plain Strings beside the Boolean flags; the bean neither parses nor
     * validates them.
     */
    private String areaDisplaySetting;
    private String areaUpdateSetting;
    /**
     * seq is only stored here; nothing in this class sorts by it or rejects duplicate values.
     */
    private Integer seq;
    /**
     * The list is kept by reference: setFieldEntries stores the caller's list and getFieldEntries
     * returns that same list, so changes made through either side are shared.
     */
    private List<ContentFieldEntry> fieldEntries;

    public Long getAreapageId() {
        return areapageId;
    }

    public void setAreapageId(Long areapageId) {
        this.areapageId = areapageId;
    }

    public Long getAreapageInsId() {
        return areapageInsId;
    }

    public void setAreapageInsId(Long areapageInsId) {
        this.areapageInsId = areapageInsId;
    }

    public String getAreapageInsname() {
        return areapageInsname;
    }

    public void setAreapageInsname(String areapageInsname) {
        this.areapageInsname = areapageInsname;
    }

    public Boolean getAreaDisplay() {
        return areaDisplay;
    }

    public void setAreaDisplay(Boolean areaDisplay) {
        this.areaDisplay = areaDisplay;
    }

    public Boolean getAreaModify() {
        return areaModify;
    }

    public void setAreaModify(Boolean areaModify) {
        this.areaModify = areaModify;
    }

    public String getAreaDisplaySetting() {
        return areaDisplaySetting;
    }

    public void setAreaDisplaySetting(String areaDisplaySetting) {
        this.areaDisplaySetting = areaDisplaySetting;
    }

    public String getAreaUpdateSetting() {
        return areaUpdateSetting;
    }

    public void setAreaUpdateSetting(String areaUpdateSetting) {
        this.areaUpdateSetting = areaUpdateSetting;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public List<ContentFieldEntry> getFieldEntries() {
        return fieldEntries;
    }

    public void setFieldEntries(List<ContentFieldEntry> fieldEntries) {
        this.fieldEntries = fieldEntries;
    }
}
