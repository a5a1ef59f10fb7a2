/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 * The grid of a report form. Its rows are the view model's rows under its key; its entry state
 * gives the selected rows. When the form binds its data, the report queries: the form plug-ins'
 * beforeQuery, then the query plug-in that the form file names ("queryplugin"), whose rows fill
 * the grid's columns (the fields the form file lists under the grid's key; a column the form file
 * refers to an entity holds that entity's object), then the form plug-ins' processRowData.
 */
package kd.bos.report;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReportList extends EntryGrid {

    private boolean showCount = true;

    public boolean isShowCount() {
        return showCount;
    }

    public void setShowCount(boolean showCount) {
        this.showCount = showCount;
    }

    @Override
    public void fireDataBind() {
        super.fireDataBind();
        FormView view = (FormView) getView();
        String queryPlugin = view.getMeta().getString("queryplugin");
        if (queryPlugin == null) {
            return;
        }
        ReportQueryParam queryParam = new ReportQueryParam();
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).beforeQuery(queryParam);
            }
        }
        DynamicObjectCollection rows = getModel().getEntryEntity(getKey());
        DynamicObjectCollection rowData = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        List<String> columns = view.getMeta().getJSONObject("entries").getJSONArray(getKey()).toJavaList(String.class);
        JSONObject refs = view.getMeta().getJSONObject("refs");
        try (DataSet dataSet = ((AbstractReportListDataPlugin) Class.forName(queryPlugin).newInstance()).query(queryParam, null)) {
            for (Row row : dataSet) {
                DynamicObject shown = new DynamicObject(rows.getDynamicObjectType());
                for (String column : columns) {
                    Object value = row.get(column);
                    String entity = refs == null ? null : refs.getString(column);
                    shown.set(column, entity != null && value != null ? BusinessDataServiceHelper.loadSingle(value, entity) : value);
                }
                rowData.add(shown);
            }
        } catch (Throwable e) {
            throw new IllegalStateException("report query " + queryPlugin + " failed", e);
        }
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).processRowData(getKey(), rowData, queryParam);
            }
        }
        rows.clear();
        rows.addAll(rowData);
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
