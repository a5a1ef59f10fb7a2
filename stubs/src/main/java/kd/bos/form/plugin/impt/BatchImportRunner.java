/*
 * Plain stand-in of the host platform's bill import engine, written from this project's calls (the
 * host has no class of this name): runs a bill import plug-in over the bills given to it. The
 * plug-in gets its context (the import page and the bill's entity), then beforeSave with the bills
 * and the import log; the bills it keeps are saved to the store: with the import type "override"
 * onto the stored row whose key fields match, else as new rows. A cell that is an object names a
 * referenced row by id or number (a multi-select field takes it as its one value).
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BatchImportRunner {

    public static ImportLogger run(IFormView view, String entity, BatchImportPlugin plugin, List<ImportBillData> bills) {
        plugin.setContext(RequestContext.get(), new ImportContext(view, entity), new ArrayList<>());
        ImportLogger logger = new ImportLogger();
        List<ImportBillData> kept = new ArrayList<>(bills);
        plugin.beforeSave(kept, logger);
        boolean override = "override".equals(plugin.getDefaultImportType());
        for (ImportBillData bill : kept) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
            for (String field : bill.getData().keySet()) {
                row.set(field, value(entity, field, bill.getData().get(field)));
            }
            SaveServiceHelper.save(new DynamicObject[]{target(entity, row, bill.getData().keySet(),
                    override ? plugin.getDefaultKeyFields() : null)});
        }
        return logger;
    }

    /**
     * The stored row of the entity whose key fields (comma separated) hold the imported row's values,
     * with the imported fields set on it; the imported row itself when a key is empty or no row has
     * them.
     */
    public static DynamicObject target(String entity, DynamicObject row, Set<String> fields, String keyFields) {
        List<QFilter> keys = new ArrayList<>();
        for (String key : keyFields == null || keyFields.isEmpty() ? new String[0] : keyFields.split(",")) {
            Object value = row.get(key);
            if (value == null) {
                return row;
            }
            keys.add(new QFilter(key, "=", value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        }
        DynamicObject stored = keys.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(entity, keys.toArray(new QFilter[0]));
        if (stored == null) {
            return row;
        }
        for (String field : fields) {
            Object value = row.get(field);
            if (stored.get(field) instanceof DynamicObjectCollection && value instanceof DynamicObject) {
                DynamicObjectCollection values = stored.getDynamicObjectCollection(field);
                values.clear();
                values.addNew().set("fbasedataid", value);
            } else {
                stored.set(field, value);
            }
        }
        return stored;
    }

    private static Object value(String entity, String field, Object cell) {
        Object property = EntityMetadataCache.getDataEntityType(entity).getProperty(field);
        if (!(cell instanceof JSONObject) || !(property instanceof BasedataProp)) {
            return cell;
        }
        JSONObject ref = (JSONObject) cell;
        String key = ref.containsKey("id") ? "id" : "number";
        return BusinessDataServiceHelper.loadSingle(((BasedataProp) property).getBaseEntityId(), new QFilter[]{new QFilter(key, "=", ref.get(key))});
    }
}
