/*
 * Row operations on an entry grid of a form: moving the selected rows to the bottom, keeping their
 * order and the order of the other rows, and keeping them selected.
 */
package kd.opmc.epa.common.utils;

import java.util.Arrays;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class EntryOpUtil {

    public static void moveBottom(IFormView view, String entryKey) {
        EntryGrid entryGrid = view.getControl(entryKey);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            return;
        }
        rows = rows.clone();
        Arrays.sort(rows);
        IDataModel model = view.getModel();
        int count = model.getEntryRowCount(entryKey);
        int[] moved = new int[rows.length];
        // 从最后一个选中行开始，逐行下移到末尾
        for (int i = rows.length - 1; i >= 0; i--) {
            int target = count - (rows.length - i);
            for (int row = rows[i]; row < target; row++) {
                model.moveEntryRowDown(entryKey, row);
            }
            moved[i] = target;
        }
        entryGrid.selectRows(moved);
    }
}
