/*
 * Stand-in, written from this project's calls, for the host platform's class of this name: the base
 * of bill import plug-ins.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;

public class BatchImportPlugin {
    private RequestContext requestContext;
    private ImportContext context;
    private List<String> startArgs;

    public BatchImportPlugin setContext(RequestContext requestContext, ImportContext context, List<String> startArgs) {
        this.requestContext = requestContext;
        this.context = context;
        this.startArgs = startArgs;
        return this;
    }

    /** The fields that may identify rows to override: every field of the imported entity. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(context.getBillFormId()).getProperties()) {
            items.add(new ComboItem(property.getDisplayName(), property.getName()));
        }
        return items;
    }

    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
    }

    /** "new" adds every bill; "override" updates the stored row its key fields match. */
    public String getDefaultImportType() {
        return "new";
    }

    /** The fields (comma separated) that identify a stored row to override. */
    public String getDefaultKeyFields() {
        return "";
    }
}
