/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** A tip shown at a control: its kind, texts, icon and how it opens. */
public class Tips {
    private String type;
    private LocaleString title;
    private LocaleString content;
    private String triggerType;
    private String place;
    private String iconClassName;
    private boolean showIcon;
    private boolean isConfirm;
    private String billno;

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public void setIconClassName(String iconClassName) {
        this.iconClassName = iconClassName;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public void setIsConfirm(boolean isConfirm) {
        this.isConfirm = isConfirm;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    @Override
    public String toString() {
        return (title == null ? "" : title + ": ") + content;
    }
}
