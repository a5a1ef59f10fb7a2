/*
 * Runs a batch import whose rows are matched on performance file and activity, and drops rows
 * whose responsible person is not a usable user. When the import context is set, setContext
 * reaches the import form view through reflection and hides or locks the import settings, so the
 * fixed defaults below apply. Before saving, beforeSave collects every resperson number, queries
 * bos_user once into a number-to-forbidden map, and walks the same row list with an iterator. For
 * each row that is not empty, isUserForbidden removes rows that fail the check and records a
 * failure message through log.
 */
package kd.opmc.epa.formplugin.web.activity;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 考核考核负责人导入插件
 */
public class ActiveRespersonImportPlugin extends BatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(ActiveRespersonImportPlugin.class);

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        try {
            // The view field is found among the context class's own declared fields; if it is
            // missing, the exception is only logged and setup still continues to super.setContext.
            Field view = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            try {
                IFormView formView = (FormView) view.get(ctx);
                // Hiding the import-mode and overwrite-type choices leaves the user with the
                // defaults returned by getDefaultImportType and getDefaultKeyFields.
                formView.setVisible(false, "radiofield", "radiofield2");// 导入方式,数据覆盖类型全隐藏
                formView.setEnable(Boolean.FALSE, "keyfields");// 标识字段不可选
                formView.updateView("keyfields");
            } catch (IllegalAccessException e) {
                LOGGER.error(e.getMessage());
            }
        } catch (NoSuchFieldException e) {
            LOGGER.error(e.getMessage());
        }
        return super.setContext(rc, ctx, startArgs);
    }

    /**
     * Import type is fixed to override, so matching rows are updated instead of added.
     */
    public String getDefaultImportType() {
        return "override";
    }

    /**
     * Rows are identified by the perffile and activity pair, in this order.
     */
    public String getDefaultKeyFields() {
        return "perffile,activity";
    }

    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> comboItems = super.getOverrideFieldsConfig();
        // Only the perffile and activity entries of the inherited list survive; if the parent
        // offers neither, the result is empty.
        List<ComboItem> newComboItems = comboItems.stream()
                .filter(comboItem -> comboItem.getValue().equals("perffile") || comboItem.getValue().equals("activity"))
                .collect(Collectors.toList());
        return newComboItems;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // 导入时判断考核负责人在用户库中，有数据，但是数据中有禁用的，导入时也算导入错误
        Iterator<ImportBillData> it = billdatas.iterator();
        // Duplicate numbers are kept; they only repeat inside the IN filter below.
        List<String> userNums = billdatas.stream()
                .filter(billData -> billData.getData().getJSONObject("resperson") != null)
                .filter(billData -> billData.getData().getJSONObject("resperson").getString("number") != null)
                .map(billData -> billData.getData().getJSONObject("resperson").getString("number"))
                .collect(Collectors.toList());
        // When no row names a responsible person, no query runs and every row is kept.
        if (!userNums.isEmpty()) {
            DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id,number, isforbidden", new QFilter("number", "in", userNums).toArray());
            Map<String, Boolean> userForbiddenMap = users.stream()
                    .collect(Collectors.toMap(user -> user.getString("number"), user -> user.getBoolean("isforbidden"), (v1, v2) -> v2));
            while (it.hasNext()) {
                ImportBillData billData = it.next();
                if (!billData.isEmpty()) {
                    isUserForbidden(it, billData, userForbiddenMap, logger);
                }
            }
        }
    }

    private Boolean isUserForbidden(Iterator<ImportBillData> it, ImportBillData billData, Map<String, Boolean> userForbiddenMap, ImportLogger logger) {
        JSONObject resperson = billData.getData().getJSONObject("resperson");
        if (resperson != null) {
            String userNumber = resperson.getString("number");
            if (StringUtils.isNotEmpty(userNumber)) {
                Boolean isForbidden = userForbiddenMap.get(userNumber);
                // A number missing from the map (no such user) is treated like a disabled user;
                // for example, a number found with isforbidden true removes the row. The returned
                // flag is not used by beforeSave.
                if (isForbidden == null || isForbidden) {
                    // Removing through the iterator lets the beforeSave loop keep walking the same
                    // list.
                    it.remove();
                    String isForbiddenMsg = ResManager.loadKDString("导入失败，导入时找不到考核责任人.工号={0}的考核责任人。", "ActiveRespersonImportPlugin_1", "opmc-epa-formplugin", userNumber);
                    log(billData.getStartIndex(), isForbiddenMsg, logger);
                    return false;
                }
            }
        }
        return true;
    }

    public void log(int rowIndex, String errorMsg, ImportLogger logger) {
        // A row that already has messages gets this one appended to its cached list, which is
        // written back; otherwise a new entry is logged and marked failed.
        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
        if (logCache.get(rowIndex) != null) {
            logCache.get(rowIndex).add(new ImportLogger.ImportLog(errorMsg));
            logger.setLogCache(logCache);
        } else {
            logger.log(rowIndex, errorMsg).fail();
        }
    }
}
