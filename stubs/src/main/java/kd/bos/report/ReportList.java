/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * The grid of a report form. Its rows are the view model's rows under its key; its entry state
 * gives the selected rows.
 */
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;

public class ReportList extends EntryGrid {

    private boolean showCount = true;

    public boolean isShowCount() {
        return showCount;
    }

    public void setShowCount(boolean showCount) {
        this.showCount = showCount;
    }

    public EntryState getEntryState() {
        return new EntryState(getSelectRows());
    }

    public ReportModel getReportModel() {
        return new ReportModel();
    }

    public static class EntryState {

        private final int[] selectedRows;

        public EntryState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }

    public class ReportModel {

        public DynamicObject getRowData(int row) {
            return getModel().getEntryEntity(getKey()).get(row);
        }
    }
}
