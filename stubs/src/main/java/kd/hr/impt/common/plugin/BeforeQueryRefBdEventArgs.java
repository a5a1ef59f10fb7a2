/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its import framework).
 */
package kd.hr.impt.common.plugin;

import java.util.Set;

/** A referenced base data of a field is about to be looked up; the plug-in may set its fields. */
public class BeforeQueryRefBdEventArgs {

    private final String fieldId;

    private Set<String> selectFields;

    public BeforeQueryRefBdEventArgs(String fieldId, Set<String> selectFields) {
        this.fieldId = fieldId;
        this.selectFields = selectFields;
    }

    public String getFieldId() {
        return fieldId;
    }

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(Set<String> selectFields) {
        this.selectFields = selectFields;
    }
}
