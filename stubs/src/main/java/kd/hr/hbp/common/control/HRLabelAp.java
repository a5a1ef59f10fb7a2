/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name.
 */
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.control.LabelAp;

public class HRLabelAp {

    /** Builds a label of the given key with its text and look set on it. */
    public static class Builder {

        private final LabelAp ap = new LabelAp();

        public Builder(String key) {
            ap.setId(key);
            ap.setKey(key);
        }

        public Builder setName(String name) {
            ap.setName(new LocaleString(name));
            return this;
        }

        public Builder setWidth(LocaleString width) {
            ap.setWidth(width);
            return this;
        }

        public Builder setForeColor(String foreColor) {
            ap.setForeColor(foreColor);
            return this;
        }

        public Builder setTextAlign(String textAlign) {
            ap.setTextAlign(textAlign);
            return this;
        }

        public Builder setAutoTextWrap(boolean autoTextWrap) {
            ap.setAutoTextWrap(autoTextWrap);
            return this;
        }

        public Builder setGrow(int grow) {
            ap.setGrow(grow);
            return this;
        }

        public Builder setShrink(int shrink) {
            ap.setShrink(shrink);
            return this;
        }

        public LabelAp build() {
            return ap;
        }
    }
}
