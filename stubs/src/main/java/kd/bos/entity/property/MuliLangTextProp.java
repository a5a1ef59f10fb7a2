/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends FieldProp {
    /** A multilingual text not set yet is an empty text, not null. */
    @Override
    public Object getDefaultValue() {
        return super.getDefaultValue() == null ? new OrmLocaleValue() : super.getDefaultValue();
    }
}
