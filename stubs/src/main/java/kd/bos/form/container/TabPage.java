/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a page of
 * a tab control; it keeps its title text.
 */
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;

public class TabPage extends Container {
    private LocaleString text;

    public LocaleString getText() {
        return text;
    }

    public void setText(LocaleString text) {
        this.text = text;
    }
}
