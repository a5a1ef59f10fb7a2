/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name.
 */
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;

public class HRFlexPanelAp {

    /** Builds a flex panel of the given key with the layout and style set on it. */
    public static class Builder {

        private final FlexPanelAp ap = new FlexPanelAp();

        private final Margin margin = new Margin();

        private final Padding padding = new Padding();

        public Builder(String key) {
            ap.setId(key);
            ap.setKey(key);
        }

        public Builder setDirection(String direction) {
            ap.setDirection(direction);
            return this;
        }

        public Builder setWrap(boolean wrap) {
            ap.setWrap(wrap);
            return this;
        }

        public Builder setAlignItems(String alignItems) {
            ap.setAlignItems(alignItems);
            return this;
        }

        public Builder setJustifyContent(String justifyContent) {
            ap.setJustifyContent(justifyContent);
            return this;
        }

        public Builder setOverflow(String overflow) {
            ap.setOverflow(overflow);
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

        public Builder setWidth(String width) {
            ap.setWidth(new LocaleString(width));
            return this;
        }

        public Builder setHeight(String height) {
            ap.setHeight(new LocaleString(height));
            return this;
        }

        public Builder setBackColor(String backColor) {
            ap.setBackColor(backColor);
            return this;
        }

        public Builder setMarginTop(String value) {
            margin.setTop(value);
            return this;
        }

        public Builder setMarginRight(String value) {
            margin.setRight(value);
            return this;
        }

        public Builder setMarginBottom(String value) {
            margin.setBottom(value);
            return this;
        }

        public Builder setMarginLeft(String value) {
            margin.setLeft(value);
            return this;
        }

        public Builder setPaddingTop(String value) {
            padding.setTop(value);
            return this;
        }

        public Builder setPaddingRight(String value) {
            padding.setRight(value);
            return this;
        }

        public Builder setPaddingBottom(String value) {
            padding.setBottom(value);
            return this;
        }

        public Builder setPaddingLeft(String value) {
            padding.setLeft(value);
            return this;
        }

        public FlexPanelAp build() {
            Style style = new Style();
            style.setMargin(margin);
            style.setPadding(padding);
            ap.setStyle(style);
            return ap;
        }
    }
}
