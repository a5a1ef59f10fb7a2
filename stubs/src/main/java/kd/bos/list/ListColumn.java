/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: a list
 * column showing a field (named by the form metadata's controls; its key is the field key).
 */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.form.control.Control;

public class ListColumn extends Control implements IListColumn {
    private String listFieldKey;
    private LocaleString caption;
    private boolean hyperlink;
    private boolean fixed;

    @Override
    public String getListFieldKey() {
        return listFieldKey == null ? getKey() : listFieldKey;
    }

    @Override
    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public boolean isHyperlink() {
        return hyperlink;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public boolean isFixed() {
        return fixed;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    @Override
    public AbstractColumnDesc createColumnDesc() {
        return new TextColumnDesc(getKey(), getListFieldKey());
    }
}
