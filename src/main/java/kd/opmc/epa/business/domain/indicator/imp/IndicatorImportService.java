/*
 * Import of an evaluation object's indicators from a workbook (.xls): the template (one sheet per
 * indicator area, named as the area; row 1 the field numbers, row 2 their names, a "*" marking the
 * required ones, data from row 3), the check of an uploaded file against it, and the start of the
 * import task.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.indicator.imp.entity.Result;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportFileUtil;

public class IndicatorImportService {

    private static final Log LOGGER = LogFactory.getLog(IndicatorImportService.class);

    static final int FIRST_DATA_ROW = 2;

    private IndicatorImportService() {
    }

    /** Puts the area's name (its configuration's custom name) into the area's map as "areacustname". */
    public static void genAreaCusName(Map<String, Object> area) {
        DynamicObject conf = conf(area);
        String name = conf == null ? null : conf.getString("areacustname");
        area.put("areacustname", name == null || name.isEmpty() ? (conf == null ? String.valueOf(area.get("confid"))
                : conf.getString("name")) : name);
    }

    /** Makes the template of the areas and keeps it in the file service; its url as data. */
    public static Result genTemplate(List<Map<String, Object>> areas) {
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            for (Map<String, Object> area : areas) {
                genAreaCusName(area);
                Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName((String) area.get("areacustname")));
                Row keys = sheet.createRow(0);
                Row names = sheet.createRow(1);
                List<String[]> fields = fieldsOf(area, (String) area.get("areaperm"));
                for (int i = 0; i < fields.size(); i++) {
                    keys.createCell(i).setCellValue(fields.get(i)[0]);
                    names.createCell(i).setCellValue(("1".equals(fields.get(i)[2]) ? "*" : "") + fields.get(i)[1]);
                }
            }
            String fileName = ResManager.loadKDString("指标引入模板", "IndicatorImportService_0", "opmc-epa-business",
                    new Object[0]) + ".xls";
            return Result.success(ImportFileUtil.saveFile(fileName, toBytes(workbook)));
        } catch (IOException e) {
            LOGGER.error(e);
            return Result.fail(e.getMessage());
        }
    }

    /**
     * Checks the uploaded workbook against the areas: the sheets named as an area are the ones
     * imported, and each must carry the area's required fields in its first row. The data are the
     * sheets' entities and row counts (JSON), their names (JSON), the total rows, the areas' template
     * id and the kind of import with its text.
     */
    public static Result templateValidate(String serverPath, List<Map<String, Object>> areas) {
        Workbook workbook;
        try {
            workbook = new HSSFWorkbook(new ByteArrayInputStream(ImportFileUtil.readFile(serverPath)));
        } catch (IOException | RuntimeException e) {
            LOGGER.error(e);
            return Result.fail(ResManager.loadKDString("无法读取文件，请使用下载的模板（.xls）。", "IndicatorImportService_1",
                    "opmc-epa-business", new Object[0]));
        }
        Map<String, Map<String, Object>> areaBySheet = new HashMap<>(8);
        for (Map<String, Object> area : areas) {
            genAreaCusName(area);
            areaBySheet.put(WorkbookUtil.createSafeSheetName((String) area.get("areacustname")), area);
        }
        Map<String, Object> sheetEntities = new LinkedHashMap<>(8);
        Map<String, Integer> sheetRows = new LinkedHashMap<>(8);
        int total = 0;
        for (Sheet sheet : workbook) {
            Map<String, Object> area = areaBySheet.get(sheet.getSheetName());
            if (area == null) {
                continue;
            }
            List<String> header = header(sheet);
            for (String[] field : fieldsOf(area, null)) {
                if ("1".equals(field[2]) && !header.contains(field[0])) {
                    return Result.fail(ResManager.loadKDString("工作表“{0}”缺少必填列“{1}”，请使用下载的模板。",
                            "IndicatorImportService_2", "opmc-epa-business", sheet.getSheetName(), field[1]));
                }
            }
            int rows = dataRows(sheet).size();
            sheetEntities.put(sheet.getSheetName(), area.get("entityName"));
            sheetRows.put(sheet.getSheetName(), rows);
            total += rows;
        }
        if (sheetEntities.isEmpty() || total == 0) {
            return Result.fail(ResManager.loadKDString("文件中没有与模板区域同名且有数据的工作表。", "IndicatorImportService_3",
                    "opmc-epa-business", new Object[0]));
        }
        Map<String, Object> data = new HashMap<>(8);
        data.put("sheetEntityMap", JSON.toJSONString(sheetEntities));
        data.put("sheetRowCountMap", JSON.toJSONString(sheetRows));
        data.put("effectSheetNames", JSON.toJSONString(new ArrayList<>(sheetEntities.keySet())));
        data.put("totalrow", total);
        data.put("tplpkid", sheetEntities.keySet().stream().map(name -> String.valueOf(areaBySheet.get(name).get("confid")))
                .collect(Collectors.joining(",")));
        data.put("optype", "new");
        data.put("optypeText", ResManager.loadKDString("新增", "IndicatorImportService_4", "opmc-epa-business", new Object[0]));
        return Result.success(data);
    }

    /** Runs the import task of the parameters (the page's, with the file and its sheets); its id as data. */
    public static Result submitNewTask(Map<String, Object> params) {
        String taskId = String.valueOf(DBServiceHelper.genGlobalLongId());
        TaskService.run(taskId, params);
        return Result.success(taskId);
    }

    /**
     * The area's fields {number, name, "1" when required}, in the order of its configuration. With
     * a field permission (JSON list of areaFieldId, fieldModifyItem, fieldMustInputItem), only the
     * fields that may be edited, required as it says.
     */
    static List<String[]> fieldsOf(Map<String, Object> area, String permission) {
        Map<Long, JSONObject> perms = permission == null || permission.isEmpty() ? null
                : JSONArray.parseArray(permission).stream().map(perm -> (JSONObject) perm)
                    .collect(Collectors.toMap(perm -> perm.getLong("areaFieldId"), perm -> perm, (a, b) -> a));
        List<String[]> fields = new ArrayList<>(10);
        DynamicObject conf = conf(area);
        if (conf == null) {
            return fields;
        }
        for (DynamicObject row : conf.getDynamicObjectCollection("entryentity")) {
            DynamicObject field = row.getDynamicObject("areafield");
            JSONObject perm = field == null || perms == null ? null : perms.get(field.getLong("id"));
            if (field == null || perms != null && (perm == null || !perm.getBooleanValue("fieldModifyItem"))) {
                continue;
            }
            boolean required = perm == null ? field.getBoolean("ismustinput") : perm.getBooleanValue("fieldMustInputItem");
            fields.add(new String[]{field.getString("number"), field.getString("name"), required ? "1" : "0"});
        }
        return fields;
    }

    static List<String> header(Sheet sheet) {
        List<String> header = new ArrayList<>(10);
        Row row = sheet.getRow(0);
        for (int i = 0; row != null && i < row.getLastCellNum(); i++) {
            header.add(row.getCell(i) == null ? "" : row.getCell(i).toString().trim());
        }
        return header;
    }

    /** The sheet's data rows that are not blank. */
    static List<Row> dataRows(Sheet sheet) {
        List<Row> rows = new ArrayList<>(16);
        for (int i = FIRST_DATA_ROW; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            boolean blank = true;
            for (int j = 0; row != null && j < row.getLastCellNum() && blank; j++) {
                blank = row.getCell(j) == null || row.getCell(j).toString().trim().isEmpty();
            }
            if (!blank) {
                rows.add(row);
            }
        }
        return rows;
    }

    static byte[] toBytes(Workbook workbook) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        return out.toByteArray();
    }

    private static DynamicObject conf(Map<String, Object> area) {
        Object entity = area.containsKey("entityConf") ? area.get("entityConf") : area.get("confEntity");
        return entity == null ? null : new HRBaseServiceHelper((String) entity).queryOne(area.get("confid"));
    }
}
