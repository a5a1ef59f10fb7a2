/*
 * Permission of one field of a content area in a dynamic permission: shown, editable and
 * required, and which of these settings may be changed.
 */
package kd.opmc.epa.common.vo.dynpermission;

/**
 * Holds the permissions of one field of a content area in a dynamic permission: three flags and
 * three setting strings. It is a plain mutable bean with no checks, and its instances sit in a
 * ContentAreaEntry's field list.
 */
public class ContentFieldEntry {

    private Long areaFieldId;
    private Long areaFieldInsId;
    private String areaFieldName;
    /**
     * All three flags are boxed Booleans, so unset means null rather than false; callers must
     * check for null before unboxing.
     */
    private Boolean fieldDisplay;
    private Boolean fieldModify;
    private Boolean fieldMustInput;
    /**
     * Each setting String is stored as given, with no parsing or check against its matching flag,
     * so a flag and its setting can disagree.
     */
    private String fieldDisplaySetting;
    private String fieldUpdateSetting;
    private String fieldRequiredSetting;
    /**
     * seq is only stored; no sorting or uniqueness rule is applied here.
     */
    private Integer seq;

    public Long getAreaFieldId() {
        return areaFieldId;
    }

    public void setAreaFieldId(Long areaFieldId) {
        this.areaFieldId = areaFieldId;
    }

    public Long getAreaFieldInsId() {
        return areaFieldInsId;
    }

    public void setAreaFieldInsId(Long areaFieldInsId) {
        this.areaFieldInsId = areaFieldInsId;
    }

    public String getAreaFieldName() {
        return areaFieldName;
    }

    public void setAreaFieldName(String areaFieldName) {
        this.areaFieldName = areaFieldName;
    }

    public Boolean getFieldDisplay() {
        return fieldDisplay;
    }

    public void setFieldDisplay(Boolean fieldDisplay) {
        this.fieldDisplay = fieldDisplay;
    }

    public Boolean getFieldModify() {
        return fieldModify;
    }

    public void setFieldModify(Boolean fieldModify) {
        this.fieldModify = fieldModify;
    }

    public Boolean getFieldMustInput() {
        return fieldMustInput;
    }

    public void setFieldMustInput(Boolean fieldMustInput) {
        this.fieldMustInput = fieldMustInput;
    }

    public String getFieldDisplaySetting() {
        return fieldDisplaySetting;
    }

    public void setFieldDisplaySetting(String fieldDisplaySetting) {
        this.fieldDisplaySetting = fieldDisplaySetting;
    }

    public String getFieldUpdateSetting() {
        return fieldUpdateSetting;
    }

    public void setFieldUpdateSetting(String fieldUpdateSetting) {
        this.fieldUpdateSetting = fieldUpdateSetting;
    }

    public String getFieldRequiredSetting() {
        return fieldRequiredSetting;
    }

    public void setFieldRequiredSetting(String fieldRequiredSetting) {
        this.fieldRequiredSetting = fieldRequiredSetting;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
