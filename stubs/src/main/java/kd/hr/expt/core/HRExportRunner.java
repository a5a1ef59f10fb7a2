/*
 * Plain stand-in of the HR base platform's export framework, written from this project's calls
 * (the platform has no class of this name): runs an export plug-in through its hooks in order and
 * writes the rows of the entity it asks for (those of the filters given, e.g. a list's rows, unless
 * the plug-in sets its own), with the given columns, as an Excel sheet into the host's file
 * service; an entry's rows are written the same way. The confirm text the plug-in sets is taken as
 * answered yes; a reference cell shows the number of the base data the plug-in keeps.
 */
package kd.hr.expt.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.expt.common.plugin.BeforeQueryPrimaryKeysEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRExportRunner {

    /** Exports from the page of that id and gives back the path of the file written. */
    public static String run(String pageId, String entityNumber, String entityNameDesc, List<String> columns,
            HRExportPlugin plugin) throws IOException {
        return run(pageId, entityNumber, entityNameDesc, columns, plugin, new QFilter[0]);
    }

    /** The same, of the rows the filters name unless the plug-in sets its own. */
    public static String run(String pageId, String entityNumber, String entityNameDesc, List<String> columns,
            HRExportPlugin plugin, QFilter[] filters) throws IOException {
        BeforeShowConfirmMessageEventArgs confirmArgs = new BeforeShowConfirmMessageEventArgs(pageId, entityNumber,
                entityNameDesc, ResManager.loadKDString("确定导出“{0}”？", "HRExportRunner_0", "hr-expt-core",
                new Object[]{entityNameDesc}));
        plugin.beforeShowConfirmMessage(confirmArgs);
        BeforeQueryPrimaryKeysEventArgs queryArgs = new BeforeQueryPrimaryKeysEventArgs(confirmArgs.getExtParams());
        queryArgs.setqFilters(filters);
        plugin.beforeQueryPrimaryKeys(queryArgs);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(confirmArgs.getFormId());
        DynamicObject[] pks = helper.queryOriginalArray("id", queryArgs.getqFilters(), queryArgs.getOrderby());
        List<DynamicObject> dataEntities = new ArrayList<>(pks.length);
        for (DynamicObject pk : pks) {
            dataEntities.add(helper.queryOne(pk.get("id")));
        }
        return write(confirmArgs.getFormId(), dataEntities, columns, plugin);
    }

    /** Writes the rows (e.g. of an entry) with the given columns under that sheet name and gives back the path of the file. */
    public static String write(String sheetName, List<DynamicObject> dataEntities, List<String> columns,
            HRExportPlugin plugin) throws IOException {
        try (HSSFWorkbook workbook = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            CellStyle style = workbook.createCellStyle();
            List<Map<Integer, Map<String, Object>>> rows = new ArrayList<>(dataEntities.size());
            for (DynamicObject dataEntity : dataEntities) {
                Map<Integer, Map<String, Object>> row = new LinkedHashMap<>();
                for (int col = 0; col < columns.size(); col++) {
                    Map<String, Object> cell = new HashMap<>(4);
                    cell.put("col", col);
                    cell.put("val", dataEntity.get(columns.get(col)));
                    cell.put("style", style);
                    row.put(col, cell);
                }
                rows.add(row);
            }
            for (int col = 0; col < columns.size(); col++) {
                showReferences(col, rows, plugin);
            }
            plugin.beforeWriteData(new BeforeWriteDataEventArgs(rows, workbook));
            Sheet sheet = workbook.createSheet(sheetName);
            Row head = sheet.createRow(0);
            for (int col = 0; col < columns.size(); col++) {
                head.createCell(col).setCellValue(columns.get(col));
            }
            for (int i = 0; i < rows.size(); i++) {
                Row sheetRow = sheet.createRow(i + 1);
                for (Map<String, Object> value : rows.get(i).values()) {
                    Cell cell = sheetRow.createCell((Integer) value.get("col"));
                    cell.setCellValue(value.get("val") == null ? "" : String.valueOf(value.get("val")));
                    cell.setCellStyle((CellStyle) value.get("style"));
                }
            }
            workbook.write(out);
            return FileServiceFactory.getAttachmentFileService().upload(
                    "hr/export/" + sheetName + "_" + System.currentTimeMillis() + ".xls", out.toByteArray());
        }
    }

    /** Hands the base data of a reference column to the plug-in; each cell then shows its number or nothing. */
    private static void showReferences(int col, List<Map<Integer, Map<String, Object>>> rows, HRExportPlugin plugin) {
        Map<Object, DynamicObject> referenced = new LinkedHashMap<>();
        for (Map<Integer, Map<String, Object>> row : rows) {
            Object value = row.get(col).get("val");
            if (value instanceof DynamicObject) {
                referenced.put(((DynamicObject) value).get("id"), (DynamicObject) value);
            }
        }
        if (referenced.isEmpty()) {
            return;
        }
        AfterQueryRefBdEventArgs args = new AfterQueryRefBdEventArgs(
                referenced.values().iterator().next().getDataEntityType().getName(),
                referenced.values().toArray(new DynamicObject[0]));
        plugin.afterQueryRefBd(args);
        Map<Object, DynamicObject> kept = new HashMap<>(16);
        for (DynamicObject data : args.getDatas() == null ? new DynamicObject[0] : args.getDatas()) {
            kept.put(data.get("id"), data);
        }
        for (Map<Integer, Map<String, Object>> row : rows) {
            Map<String, Object> cell = row.get(col);
            if (cell.get("val") instanceof DynamicObject) {
                DynamicObject data = kept.get(((DynamicObject) cell.get("val")).get("id"));
                cell.put("val", data == null ? null : data.getString("number"));
            }
        }
    }
}
