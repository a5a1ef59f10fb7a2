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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getIconClassName() {
        return iconClassName;
    }

    public void setIconClassName(String iconClassName) {
        this.iconClassName = iconClassName;
    }

    public boolean isShowIcon() {
        return showIcon;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public boolean isConfirm() {
        return isConfirm;
    }

    public void setIsConfirm(boolean isConfirm) {
        this.isConfirm = isConfirm;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    @Override
    public String toString() {
        return (title == null ? "" : title + ": ") + content;
    }
}
