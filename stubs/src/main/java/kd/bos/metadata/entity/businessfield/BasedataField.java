/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * A base data field's metadata: the entity it refers to and its lookup settings.
 */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {

    public void setBaseEntityId(String baseEntityId) {
        set("baseEntityId", baseEntityId);
    }

    public void setBaseEntityNumber(String baseEntityNumber) {
        set("baseEntityNumber", baseEntityNumber);
    }

    public void setFieldName(String fieldName) {
        set("fieldName", fieldName);
    }

    public void setEditSearchProp(String editSearchProp) {
        set("editSearchProp", editSearchProp);
    }

    public void setEnableNull(boolean enableNull) {
        set("enableNull", enableNull);
    }

    public void setOpenFuzzyQuery(boolean openFuzzyQuery) {
        set("openFuzzyQuery", openFuzzyQuery);
    }

    public void setViewDetail(boolean viewDetail) {
        set("viewDetail", viewDetail);
    }
}
