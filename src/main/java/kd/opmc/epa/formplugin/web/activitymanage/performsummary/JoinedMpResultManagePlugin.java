/*
 * Hosts a tab control whose pages each embed a list form in place. After data binding it makes the
 * planning-result tab active. On the first selection of a tab, tabSelected opens the matching list
 * inside that tab and passes on the activity and node index this form was opened with. It then
 * records the new page id in the page cache under the tab key. On later selections it finds that
 * cached id, refreshes the existing list and pushes the action to the client instead of opening a
 * second list.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class JoinedMpResultManagePlugin extends HRDynamicFormBasePlugin implements TabSelectListener, ClickListener {
    private static final String[] LABEL_KEY_STR =
            new String[] {"activityname", "activitystatus", "interviewform", "interviewflow", "relatedactivity"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = (Tab) this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showDefaultTab();
    }

    private void showDefaultTab() {
        Tab tab = (Tab) getControl("tabap");
        // 设置默认选中哪个页签
        tab.activeTab("planingresult");
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // The page cache maps each tab key to the page id of the list already opened in that tab,
        // so this value is only present once the tab has been visited.
        String tabViewPageId = getView().getPageCache().get(tabKey);
        // 查询是否有缓存
        IFormView rightListView = getView().getView(tabViewPageId);
        if (rightListView != null) {
            rightListView.invokeOperation("refresh");
            // sendFormAction pushes the refreshed child view's changes to the client; the early
            // return keeps a second list from being opened in the same tab.
            this.getView().sendFormAction(rightListView);
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long activityId = (Long)formShowParameter.getCustomParam("activity");
        parameter.setCustomParam("activity", activityId);
        parameter.setCustomParam("nodeindex", formShowParameter.getCustomParam("nodeindex"));
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        // The target key is the tab key itself, so the list renders inside the tab page that was
        // just selected.
        parameter.getOpenStyle().setTargetKey(tabKey);
        switch (tabKey) {
            case "planingresult": // 规划结果
                parameter.setBillFormId("epa_mpcalcitemlist");
                // A null caption is set on both embedded lists.
                parameter.setCaption(null);
                getView().showForm(parameter);
                break;
            case "importresulttb": // 导入结果
                parameter.setBillFormId("epa_mpimpresult");
                parameter.setCaption(null);
                getView().showForm(parameter);
                break;
        }
        // 在会话中记录创建的视图页面ID
        getView().getPageCache().put(tabKey, parameter.getPageId());
    }
}
