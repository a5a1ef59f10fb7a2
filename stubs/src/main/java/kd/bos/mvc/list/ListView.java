/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: an open
 * list of the bill form's entity. Its columns are the controls of the form metadata that are list
 * columns (number and name where there are none). Binding fires filterContainerInit, beforeCreateListColumns, setEnableCustomSum, then
 * loads the rows: setFilter, beforeCreateListDataProvider, the query, beforePackageData and
 * packageData per cell; what the cells show is kept (getShownRows). Rows are selected, clicked and
 * their hyperlinks clicked from outside; store operations run on the selected rows, returndata
 * gives them back to the parent (a look-up) and closes, and export_from_impttpl_hr sends the rows
 * (selected, else all) with the list's columns as a download.
 */
package kd.bos.mvc.list;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.expt.core.HRExportRunner;

public class ListView extends FormView implements IListView {
    private final List<IListColumn> columns = new ArrayList<>();
    private final List<Map<String, Object>> shownRows = new ArrayList<>();
    private final ListSelectedRowCollection allRows = new ListSelectedRowCollection();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;

    @Override
    protected IDataModel createModel(Map<String, String> fieldEntry, Map<String, String> refs,
            List<IDataModelListener> listeners) {
        return new ListModel(EntityMetadataCache.getDataEntityType(getEntityId()), fieldEntry, refs, listeners);
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (IFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) plugin);
            }
        }
        return list;
    }

    @Override
    public String getBillFormId() {
        String billFormId = getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) getFormShowParameter()).getBillFormId() : null;
        if (billFormId == null) {
            billFormId = getMeta().getString("entity");
        }
        return billFormId == null ? getFormId() : billFormId;
    }

    @Override
    public String getEntityId() {
        String entity = FormMetadataCache.getFormMeta(getBillFormId()).getString("entity");
        return entity == null ? getBillFormId() : entity;
    }

    /** A list loads no object: its own (header) data is created new. */
    @Override
    protected void loadData(Object pk) {
        super.loadData(null);
    }

    @Override
    protected void bindData() {
        EventObject e = new EventObject(this);
        for (IFormPlugin plugin : getPlugins()) {
            plugin.beforeBindData(e);
        }
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(this);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerInit(filterArgs);
        }
        columns.clear();
        JSONObject controls = getMeta().getJSONObject("controls");
        for (String key : controls == null ? new ArrayList<String>() : controls.keySet()) {
            if (getControl(key) instanceof IListColumn) {
                columns.add((IListColumn) getControl(key));
            }
        }
        if (columns.isEmpty()) {
            for (String key : new String[]{"number", "name"}) {
                ListColumn column = new ListColumn();
                column.setKey(key);
                column.setView(this);
                columns.add(column);
            }
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, columns);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListColumns(columnArgs);
        }
        EnableCustomSumEvent sumEvent = new EnableCustomSumEvent(this);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.setEnableCustomSum(sumEvent);
        }
        refresh();
        for (IFormPlugin plugin : getPlugins()) {
            plugin.afterBindData(e);
        }
    }

    /** Reads the rows again through setFilter and the data provider, and packages them. */
    @Override
    public void refresh() {
        ListShowParameter parameter = getFormShowParameter() instanceof ListShowParameter
                ? (ListShowParameter) getFormShowParameter() : null;
        List<QFilter> filters = new ArrayList<>();
        String orderBy = null;
        if (parameter != null) {
            filters.addAll(parameter.getListFilterParameter().getQFilters());
            filters.addAll(parameter.getTreeFilterParameter().getQFilters());
            orderBy = parameter.getListFilterParameter().getOrderBy();
        }
        SetFilterEvent filterEvent = new SetFilterEvent(this, filters, orderBy);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.setFilter(filterEvent);
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeCreateListDataProvider(providerArgs);
        }
        ListDataProvider provider = providerArgs.getListDataProvider() == null ? new ListDataProvider()
                : providerArgs.getListDataProvider();
        List<String> fields = new ArrayList<>();
        for (IListColumn column : columns) {
            if (!(column instanceof DynamicTextListColumn)) {
                fields.add(column.getListFieldKey());
            }
        }
        filters.addAll(filterEvent.getDataPermQFilters());
        provider.setContext((ListModel) getModel(), getEntityId(), fields, filters, filterEvent.getOrderBy());
        DynamicObjectCollection rows = provider.getQueryResult().getCollection();
        BeforePackageDataEvent before = new BeforePackageDataEvent(getModel(), rows);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforePackageData(before);
        }
        shownRows.clear();
        allRows.clear();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> shown = new LinkedHashMap<>();
            for (IListColumn column : columns) {
                AbstractColumnDesc desc = column.createColumnDesc();
                Object value = column instanceof DynamicTextListColumn ? null : MemoryStore.normalize(row.get(column.getListFieldKey()));
                PackageDataEvent packageEvent = new PackageDataEvent(desc, row, value);
                for (AbstractListPlugin plugin : listPlugins()) {
                    plugin.packageData(packageEvent);
                }
                shown.put(column.getKey(), packageEvent.getFormatValue());
            }
            shownRows.add(shown);
            allRows.add(new ListSelectedRow(row.getPkValue(), i, row.containsProperty("name") ? row.getString("name") : null));
        }
        selectedRows = new ListSelectedRowCollection();
        focusRow = null;
    }

    /** Each row as the list shows it: column key to the packaged value. */
    public List<Map<String, Object>> getShownRows() {
        return shownRows;
    }

    public ListSelectedRowCollection getAllRows() {
        return allRows;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRow == null ? null : focusRow.getPrimaryKeyValue();
    }

    /** The user selects these rows (indexes of the shown rows); the last one has the focus. */
    public void selectRows(int... rows) {
        selectedRows = new ListSelectedRowCollection();
        for (int row : rows) {
            selectedRows.add(allRows.get(row));
        }
        focusRow = selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    /** A user click on a row: it becomes the selection, then listRowClick. */
    public void rowClick(int row) {
        selectRows(row);
        ListRowClickEvent e = new ListRowClickEvent(this, row, selectedRows);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.listRowClick(e);
        }
        runClientCallBacks();
    }

    /** A user click on a hyperlink cell; unless a plug-in cancels, the row's bill opens. */
    public void hyperLinkClick(String fieldName, int row) {
        selectRows(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(this, fieldName, row));
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.billListHyperLinkClick(args);
        }
        if (!args.isCancel()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(getBillFormId());
            parameter.setPkId(focusRow.getPrimaryKeyValue());
            parameter.setStatus(OperationStatus.VIEW);
            showForm(parameter);
        }
        runClientCallBacks();
    }

    @Override
    protected ListSelectedRowCollection getSelectedRowsForOperation() {
        return selectedRows;
    }

    /** Store operations run on the selected rows, then the list reads its rows again. */
    @Override
    protected OperationResult doOperation(String type, String operateKey, OperateOption option) {
        if ("new".equals(type)) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(getBillFormId());
            parameter.setStatus(OperationStatus.ADDNEW);
            showForm(parameter);
            return new OperationResult();
        }
        if ("refresh".equals(type)) {
            refresh();
            return new OperationResult();
        }
        if ("export_from_impttpl_hr".equals(type)) {
            // the HR platform's export of the list's rows (the selected ones, else all) by its import
            // template (the list's columns), sent as a download
            List<String> fields = new ArrayList<>();
            for (IListColumn column : columns) {
                if (!(column instanceof DynamicTextListColumn)) {
                    fields.add(column.getListFieldKey());
                }
            }
            Object[] pks = (selectedRows.isEmpty() ? allRows : selectedRows).getPrimaryKeyValues();
            try {
                return sendDownload(HRExportRunner.run(getPageId(), getEntityId(), getTitle(), fields, exportPlugin(),
                        new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))}));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if ("returndata".equals(type)) {
            returnDataToParent(selectedRows);
            close();
            return new OperationResult();
        }
        if (!isStoreOperation(type) && !MemoryStore.operationPlugins(getEntityId(), operateKey).isEmpty()) {
            // an operation of the list's entity that its operation plug-ins do, on the selected rows
            List<DynamicObject> objs = new ArrayList<>();
            for (Object pk : selectedRows.getPrimaryKeyValues()) {
                DynamicObject obj = MemoryStore.load(getEntityId(), pk);
                if (obj != null) {
                    objs.add(obj);
                }
            }
            OperationResult result = new OperationServiceImpl().invoke(operateKey, type, getEntityId(), objs, option);
            refresh();
            return result;
        }
        if (!isStoreOperation(type)) {
            return super.doOperation(type, operateKey, option);
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, getEntityId(),
                selectedRows.getPrimaryKeyValues(), option);
        refresh();
        return result;
    }
}
