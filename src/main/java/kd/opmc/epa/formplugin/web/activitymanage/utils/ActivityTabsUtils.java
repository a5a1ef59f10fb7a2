/*
 * The breadcrumb of the performance workflow page (entry itementryentity, one row per page: its
 * page id and caption). The first item is the page itself (panel currentap); the others are the
 * workflow and permission pages opened in the panel children. Selecting an item closes the pages
 * after it, after a confirm ("breadclose") when one of them has unsaved changes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.opmc.epa.formplugin.web.activitymanage.activity.ActivityPerfWorkFlowEdit;

/**
 * Holds no state of its own: the breadcrumb lives in the rows of the view's model, so row order is
 * breadcrumb order and each row index maps to the page id stored in it.
 */
public class ActivityTabsUtils {

    private static final String ENTRY = ActivityPerfWorkFlowEdit.ITEM_ENTRY_ENTITY;

    private static final String PAGE_ID = "pageid";

    private static final String ITEM_NAME = "itemname";

    /**
     * 添加并切换到页签项，页面已有页签项时只更新名称并切换
     */
    public static void addEntryEntityItem(IFormView view, String parentPageId, String pageId, String itemName) {
        IDataModel model = view.getModel();
        // Reopening a page reuses its existing row instead of adding a duplicate; -1 means the
        // page id is not listed yet.
        int row = indexOf(model.getEntryEntity(ENTRY), pageId);
        if (row < 0) {
            // A new row is appended at the end, so a newly opened page becomes the last item, and
            // its page id is written only this once.
            row = model.createNewEntryRow(ENTRY);
            model.setValue(PAGE_ID, pageId, row);
        }
        // The caption is written for new and reused rows alike, so a reopened page shows its
        // current name.
        model.setValue(ITEM_NAME, itemName, row);
        show(view, parentPageId, pageId, row);
    }

    /**
     * 切换到第row项并关闭其后的页面
     * @param force 为false时，其后页面有未保存修改则先确认
     */
    public static void selectEntryEntityItem(IFormView view, String parentPageId, int row, ActivityPerfWorkFlowEdit plugin,
            boolean force) {
        DynamicObjectCollection items = view.getModel().getEntryEntity(ENTRY);
        // An out-of-range row is ignored: with 3 items, row 3 or -1 returns without closing or
        // showing anything.
        if (row < 0 || row >= items.size()) {
            return;
        }
        if (!force) {
            // Only the pages after the selected row are checked, because only they will be closed;
            // selecting row 0 of 3 checks rows 1 and 2.
            for (int i = row + 1; i < items.size(); i++) {
                IFormView itemView = view.getView(items.get(i).getString(PAGE_ID));
                // A page whose view is already gone counts as unchanged.
                if (itemView != null && itemView.getModel().getDataChanged()) {
                    view.showConfirm(ResManager.loadKDString("当前页面有未保存的修改，确定离开？", "ActivityTabsUtils_0",
                            "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                            new ConfirmCallBackListener("breadclose", plugin));
                    // Stops at the first changed page, and nothing is closed yet; the "breadclose"
                    // answer goes to the given plugin as listener.
                    return;
                }
            }
        }
        // The target page id is read before closeAfter deletes the later rows.
        String pageId = items.get(row).getString(PAGE_ID);
        closeAfter(view, row);
        show(view, parentPageId, pageId, row);
    }

    /**
     * 权限设置页面关闭后回到第row项；由切换页签项关闭的（clickCardEntry为true）已处理
     */
    public static void closeActivityPermissPage(IFormView view, String parentPageId, int row, String clickCardEntry) {
        if (!"true".equals(clickCardEntry)) {
            // Force is true, so the confirm and its listener are never reached, which is why a
            // null plugin is passed; any clickCardEntry other than exactly "true", null included,
            // takes this path.
            selectEntryEntityItem(view, parentPageId, row, null, true);
        }
    }

    private static void closeAfter(IFormView view, int row) {
        IDataModel model = view.getModel();
        DynamicObjectCollection items = model.getEntryEntity(ENTRY);
        List<String> pageIds = new ArrayList<>(items.size());
        // Rows are deleted last to first so the indexes still to visit don't shift: with 4 rows
        // and row 1, row 3 then row 2 goes.
        for (int i = items.size() - 1; i > row; i--) {
            pageIds.add(items.get(i).getString(PAGE_ID));
            model.deleteEntryRow(ENTRY, i);
        }
        // The views are closed only after every row is removed, in the same last-to-first order.
        for (String pageId : pageIds) {
            IFormView itemView = view.getView(pageId);
            if (itemView != null) {
                itemView.close();
            }
        }
    }

    private static void show(IFormView view, String parentPageId, String pageId, int row) {
        // The page's own panel currentap shows only when the target is the parent page; any other
        // target shows the children panel instead.
        boolean isParent = parentPageId.equals(pageId);
        view.setVisible(isParent, "currentap");
        view.setVisible(!isParent, "children");
        EntryGrid itemGrid = view.getControl(ENTRY);
        // The row is selected and the entry refreshed, so the grid shows the new highlight and
        // captions.
        itemGrid.selectRows(row);
        view.updateView(ENTRY);
    }

    private static int indexOf(DynamicObjectCollection items, String pageId) {
        for (int i = 0; i < items.size(); i++) {
            if (pageId.equals(items.get(i).getString(PAGE_ID))) {
                return i;
            }
        }
        return -1;
    }
}
