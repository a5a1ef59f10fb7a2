/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: reads a
 * list's rows from the store (its entity, fields, filters and order), a reference field as the
 * referenced object; list plug-ins may subclass it.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private ListModel listModel;
    private String entity;
    private final List<ListField> listFields = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    /** The list view sets what to read before asking for rows. */
    public void setContext(ListModel listModel, String entity, List<String> fields, List<QFilter> qFilters, String orderBy) {
        this.listModel = listModel;
        this.entity = entity;
        this.listFields.clear();
        for (String field : fields) {
            this.listFields.add(new ListField(field));
        }
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    public ListModel getQueryBuilder() {
        return listModel;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    private DynamicObjectCollection query(String select) {
        return QueryServiceHelper.query(entity, select, getQFilters().toArray(new QFilter[0]), orderBy);
    }

    /** Rows start .. start+limit-1 of all rows that pass the filters, with the list fields. */
    public DynamicObjectCollection getData(int start, int limit) {
        StringBuilder select = new StringBuilder("id");
        for (ListField field : getListFields()) {
            if (!"id".equals(field.getFieldName())) {
                select.append(',').append(field.getFieldName());
            }
        }
        DynamicObjectCollection rows = query(select.toString());
        int end = (int) Math.min(rows.size(), (long) start + limit);
        rows.subList(end, rows.size()).clear();
        rows.subList(0, Math.min(start, rows.size())).clear();
        JSONObject refs = FormMetadataCache.getFormMeta(entity).getJSONObject("refs");
        for (DynamicObject row : refs == null ? new ArrayList<DynamicObject>() : rows) {
            for (ListField field : getListFields()) {
                Object id = row.get(field.getFieldName());
                if (refs.containsKey(field.getFieldName()) && id != null) {
                    row.getValues().put(field.getFieldName(), BusinessDataServiceHelper.loadSingle(id, refs.getString(field.getFieldName())));
                }
            }
        }
        return rows;
    }

    public int getBillDataCount() {
        return query("id").size();
    }

    public QueryResult getQueryResult() {
        return new QueryResult(getData(0, Integer.MAX_VALUE), getBillDataCount());
    }
}
