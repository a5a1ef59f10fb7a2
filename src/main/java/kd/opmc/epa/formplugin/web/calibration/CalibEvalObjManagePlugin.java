/*
 * Hosts a tab container whose tabs show embedded lists, opening the calibration person list in the
 * evaluation object tab. The tab listener is registered in registerListener, and after data
 * binding the evaluation object tab is activated. tabSelected keeps each tab's list page id in the
 * page cache under the tab key: a later selection refreshes that list instead of opening a new
 * one.
 */
package kd.opmc.epa.formplugin.web.calibration;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 校准管理-评估对象表单插件
 */
public class CalibEvalObjManagePlugin extends HRDynamicFormBasePlugin implements TabSelectListener, ClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = (Tab)this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showDefaultTab();
    }

    /**
     * 显示默认TAB页
     */
    private void showDefaultTab() {
        Tab tab = (Tab)this.getControl("tabap");
        tab.activeTab("calibevalobjtab");
    }

    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // When no cached page id leads to an open view, the else branch creates the list inside
        // the tab's own container.
        String tabViewPageId = (String)this.getView().getPageCache().get(tabKey);
        IFormView rightListView = this.getView().getView(tabViewPageId);
        if (rightListView != null) {
            rightListView.invokeOperation("refresh");
            this.getView().sendFormAction(rightListView);
        } else {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("bos_list");
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(tabKey);
            switch (tabKey) {
                case "calibevalobjtab":
                    parameter.setBillFormId("epa_calibpersonlist");
                    this.getView().showForm(parameter);
                    break;
                default:
                    break;
            }
            // The page id is stored even for tab keys that fall into the default branch, where no
            // form is shown.
            this.getView().getPageCache().put(tabKey, parameter.getPageId());
        }
    }

}
