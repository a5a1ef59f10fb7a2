/*
 * Plain stand-in of the HR base platform's import framework, written from this project's calls
 * (the platform has no class of this name): runs an import plug-in over the bills given to it,
 * through its hooks in order. The plug-in's validators run by role (before, replace, after) and
 * write row errors to the import log; a bill with a row log is not imported. The others become
 * data entities of the entity (references looked up by id, number or name); one that gives an id,
 * or the values of the key fields of the entity's import template (metadata "keyfields", comma
 * separated), updates the stored row that has them. They are submitted with the operation of
 * their group (by default save) through the host's operation service and reported back.
 */
package kd.hr.impt.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.plugin.impt.BatchImportRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterCallOperationEventArgs;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.AfterLoadEntityEventArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class HRImportRunner {

    private static final String DEFAULT_GROUP = "default";

    /**
     * Imports the bills (data by entity number) into the entity, started from the page of that id,
     * and gives back the import log.
     */
    public static ImportLog run(String pageId, String entityNumber, HRImportPlugin plugin, List<ImportBillData> billDatas) {
        AfterLoadStartPageEventArgs startArgs = new AfterLoadStartPageEventArgs(pageId);
        plugin.afterLoadStartPage(startArgs);
        plugin.beforeCreateHeaderColumn(new BeforeCreateHeaderColumnEventArgs(headerFormats(entityNumber, billDatas)));
        plugin.beforeValidate(new BeforeValidateEventArgs(billDatas, new HashMap<>(16)));
        BeforeInitValidatorEventArgs validatorArgs = new BeforeInitValidatorEventArgs(startArgs.getExtParams());
        plugin.beforeInitValidator(validatorArgs);
        ImportLog importLog = new ImportLog();
        for (ValidatorOrderEnum role : ValidatorOrderEnum.values()) {
            for (AbstractValidateHandler validator : validatorArgs.getValidators().values()) {
                if (validator.setValidatorRole() == role) {
                    validator.validate(billDatas, importLog);
                }
            }
        }
        List<DynamicObject> dataEntities = new ArrayList<>(billDatas.size());
        for (ImportBillData billData : billDatas) {
            if (!importLog.hasRowError(billData)) {
                DynamicObject dataEntity = convert(entityNumber, billData, plugin, importLog);
                if (!importLog.hasRowError(billData)) {
                    dataEntities.add(dataEntity);
                }
            }
        }
        Map<String, DynamicObject[]> groups = new LinkedHashMap<>();
        groups.put(DEFAULT_GROUP, dataEntities.toArray(new DynamicObject[0]));
        plugin.afterConvertDynamicObjects(new AfterConvertDynamicObjectsEventArgs(groups));
        AfterLoadEntityEventArgs loadArgs = new AfterLoadEntityEventArgs(new ArrayList<>(groups.values()));
        plugin.afterLoadEntity(loadArgs);
        Iterator<String> groupNames = groups.keySet().iterator();
        for (DynamicObject[] groupEntities : loadArgs.getListDys()) {
            Map<String, String> submitOPs = new LinkedHashMap<>();
            submitOPs.put(entityNumber, "save");
            plugin.beforeCallOperation(new BeforeCallOperationEventArgs(groupNames.next(), submitOPs));
            OperationResult result = OperationServiceHelper.executeOperate(submitOPs.get(entityNumber), entityNumber,
                    groupEntities, OperateOption.create());
            plugin.afterCallOperation(new AfterCallOperationEventArgs(groupEntities, result));
        }
        return importLog;
    }

    /** The template header of the entity's sheet: each field of the first bill, with its sub-fields. */
    private static List<ExportHeaderWriterFormat> headerFormats(String entityNumber, List<ImportBillData> billDatas) {
        Map<String, List<String>> flexColumn = new LinkedHashMap<>();
        JSONObject values = billDatas.isEmpty() ? new JSONObject() : billDatas.get(0).getData().getJSONObject(entityNumber);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            List<String> paths = new ArrayList<>();
            if (entry.getValue() instanceof JSONObject) {
                for (String subKey : ((JSONObject) entry.getValue()).keySet()) {
                    paths.add(entry.getKey() + "." + subKey);
                }
            } else {
                paths.add(entry.getKey());
            }
            flexColumn.put(entry.getKey(), paths);
        }
        List<ExportHeaderWriterFormat> formats = new ArrayList<>(1);
        formats.add(new ExportHeaderWriterFormat(entityNumber, flexColumn));
        return formats;
    }

    private static DynamicObject convert(String entityNumber, ImportBillData billData, HRImportPlugin plugin,
            ImportLog importLog) {
        DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        JSONObject values = billData.getData().getJSONObject(entityNumber);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();
            IDataEntityProperty property = dataEntity.getDataEntityType().getProperties().get(field);
            if (property instanceof BasedataProp && value instanceof JSONObject) {
                value = findReference(field, ((BasedataProp) property).getBaseEntityId(), (JSONObject) value, billData,
                        plugin, importLog);
            } else if (value instanceof JSONObject) {
                value = ((JSONObject) value).getString(RequestContext.get().getLang().name());
            }
            dataEntity.set(field, value);
        }
        return BatchImportRunner.target(entityNumber, dataEntity, values.keySet(), values.containsKey("id") ? "id"
                : FormMetadataCache.getFormMeta(entityNumber).getString("keyfields"));
    }

    /** The one base data the cell names by id, number or name; a row error when there is not one. */
    private static DynamicObject findReference(String field, String baseEntity, JSONObject cell, ImportBillData billData,
            HRImportPlugin plugin, ImportLog importLog) {
        BeforeQueryRefBdEventArgs beforeArgs = new BeforeQueryRefBdEventArgs(field,
                new LinkedHashSet<>(Arrays.asList("id", "number", "name")));
        plugin.beforeQueryRefBd(beforeArgs);
        String key = cell.containsKey("id") ? "id" : (cell.containsKey("number") ? "number" : "name");
        DynamicObject[] datas = BusinessDataServiceHelper.load(baseEntity, String.join(",", beforeArgs.getSelectFields()),
                new QFilter[]{new QFilter(key, "=", cell.get(key))});
        AfterQueryRefBdEventArgs afterArgs = new AfterQueryRefBdEventArgs(baseEntity, datas);
        plugin.afterQueryRefBd(afterArgs);
        if (afterArgs.getDatas() != null && afterArgs.getDatas().length == 1) {
            return afterArgs.getDatas()[0];
        }
        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(),
                ResManager.loadKDString("“{0}”的值“{1}”匹配到{2}条数据，应为1条。", "HRImportRunner_0", "hr-impt-core",
                        new Object[]{field, cell.get(key), afterArgs.getDatas() == null ? 0 : afterArgs.getDatas().length}));
        return null;
    }
}
