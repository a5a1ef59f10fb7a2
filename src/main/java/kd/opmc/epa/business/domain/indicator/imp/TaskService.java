/*
 * The indicator import task: reads the sheets of the uploaded workbook into the evaluation
 * object's area instances, checking each row (required fields, numbers, names not yet in the
 * area). In serial mode nothing is written unless every row passes; otherwise each passing row is.
 * Its state is kept in the app cache under the task's keys (status, processing, result, urls), as
 * the import page reads it, and the result reports (all rows, failed rows) in the file service.
 */
package kd.opmc.epa.business.domain.indicator.imp;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.opmc.epa.business.domain.indicator.imp.constant.ImportCacheKeyType;
import kd.opmc.epa.business.domain.indicator.imp.util.ImportFileUtil;
import kd.opmc.epa.business.domain.indicator.imp.util.MethodUtil;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;

/**
 * Runs an indicator import for one task id and keeps its state in the "epa" app cache. run marks
 * the task running with zero progress, then Run reads the effective sheets and checks each
 * non-blank data row against the area's permitted fields. It groups the passing values by the area
 * instance they go to, writes them, and then stores the counts and two report urls. terminatorTask
 * only swaps the running status for the terminated one, and the row loop reads that status before
 * each row. Whatever happens, run stores the result last and then sets the finished status.
 */
public class TaskService {

    private static final Log LOGGER = LogFactory.getLog(TaskService.class);

    private static final String RUNNING = "running";
    private static final String TERMINATED = "terminated";
    /**
     * Set as the last step of run; from then on terminatorTask returns false, because it only acts
     * on RUNNING.
     */
    private static final String FINISHED = "canotstop";

    /**
     * Values of these columns are parsed as BigDecimal, and text that does not parse fails the
     * row; any other column is kept as trimmed text.
     */
    private static final Set<String> NUMBER_FIELDS = new HashSet<>(Arrays.asList("indctrscore", "weight",
            "maxevalscore", "minevalscore", "score"));

    private TaskService() {
    }

    /** Asks a running task to stop; false when it has finished or is unknown. */
    public static boolean terminatorTask(String taskId, String cacheKeyType) {
        IHRAppCache cache = HRAppCache.get("epa");
        String statusKey = MethodUtil.getTaskCachePath(taskId, cacheKeyType, "status");
        // A stop is only a flag: rows checked before the loop next reads it still count, and in
        // non-serial mode they are still written.
        if (RUNNING.equals(cache.get(statusKey, String.class))) {
            cache.put(statusKey, TERMINATED);
            return true;
        }
        return false;
    }

    /**
     * Expects fileUrl, areaConfigMap (area maps keyed by sheet name), effectSheetNames (a JSON
     * list), totalRow, userStartTime, and optionally allareaperm and serialModel.
     */
    static void run(String taskId, Map<String, Object> params) {
        IHRAppCache cache = HRAppCache.get("epa");
        String total = String.valueOf(params.get("totalRow"));
        cache.put(path(taskId, "status"), RUNNING);
        cache.put(path(taskId, "processing"), processing(0, "0", total));
        Map<String, Object> result = new HashMap<>(16);
        result.put("totalBillCount", total);
        result.put("userStartTime", String.valueOf(params.get("userStartTime")));
        // Any failure, such as an unreadable file or a totalRow that is not an integer, ends the
        // run here with sysTerminator set; the final progress, result and status are still stored.
        try {
            new Run(taskId, params, cache).importRows(result);
        } catch (Exception e) {
            LOGGER.error(e);
            result.put("sysTerminator", Boolean.TRUE);
        }
        result.put("userEndTime", String.valueOf(System.currentTimeMillis()));
        // Progress goes to 100 even after a failure; the finished count falls back to "0" when
        // importRows stopped before setting it.
        cache.put(path(taskId, "processing"), processing(100, (String) result.getOrDefault("finishedBillCount", "0"), total));
        cache.put(path(taskId, "result"), result);
        // Status is written after the result, so a reader that sees the finished status also finds
        // the result.
        cache.put(path(taskId, "status"), FINISHED);
    }

    private static Map<String, Object> processing(int progress, String finished, String total) {
        Map<String, Object> processing = new HashMap<>(8);
        processing.put("progress", progress);
        processing.put("timeRemaining", 0);
        processing.put("finishedBillCount", finished);
        processing.put("finishedValidateBillCount", finished);
        processing.put("totalBillCount", total);
        return processing;
    }

    private static String path(String taskId, String part) {
        return MethodUtil.getTaskCachePath(taskId, ImportCacheKeyType.IMPORT, part);
    }

    /** One run: the rows checked with their messages, then the passing ones written. */
    private static final class Run {
        private final String taskId;
        private final Map<String, Object> params;
        private final IHRAppCache cache;
        /**
         * The failed rows with their joined messages, in the order they were checked; the reports
         * use these to fill the result column.
         */
        private final Map<Row, String> errors = new LinkedHashMap<>(16);
        /**
         * For each area instance, the value maps of its passing rows in sheet order, which are
         * appended to the instance when written.
         */
        private final Map<DynamicObject, List<Map<String, Object>>> accepted = new LinkedHashMap<>(8);
        /**
         * The helper that loaded each instance, reused to save it; an instance that was not found
         * has no entry here.
         */
        private final Map<DynamicObject, HRBaseServiceHelper> services = new HashMap<>(8);

        Run(String taskId, Map<String, Object> params, IHRAppCache cache) {
            this.taskId = taskId;
            this.params = params;
            this.cache = cache;
        }

        void importRows(Map<String, Object> result) throws Exception {
            Workbook workbook = new HSSFWorkbook(new ByteArrayInputStream(ImportFileUtil.readFile((String) params.get("fileUrl"))));
            Map<String, Map<String, Object>> areas = (Map<String, Map<String, Object>>) params.get("areaConfigMap");
            // Per-area field permissions keyed by the area's confid; the JSON list under
            // contentfieldentry of each one limits and re-flags that area's fields.
            JSONObject perms = params.get("allareaperm") == null ? null : JSON.parseObject((String) params.get("allareaperm"));
            int checked = 0;
            List<Row> allRows = new ArrayList<>(32);
            boolean terminated = false;
            // Sheets are read in the order of effectSheetNames, and a name absent from the
            // workbook or from areaConfigMap is skipped.
            for (String sheetName : JSON.parseArray((String) params.get("effectSheetNames"), String.class)) {
                Sheet sheet = workbook.getSheet(sheetName);
                Map<String, Object> area = areas.get(sheetName);
                if (sheet == null || area == null) {
                    continue;
                }
                JSONObject perm = perms == null ? null : perms.getJSONObject(String.valueOf(area.get("confid")));
                List<String[]> fields = IndicatorImportService.fieldsOf(area,
                        perm == null ? null : perm.getString("contentfieldentry"));
                HRBaseServiceHelper service = instanceService(area);
                DynamicObject instance = service.queryOne(area.get("areainstance"));
                // When the area instance is not found, check fails every row of that sheet with
                // the missing-area message.
                if (instance != null) {
                    services.put(instance, service);
                }
                for (Row row : IndicatorImportService.dataRows(sheet)) {
                    if (TERMINATED.equals(cache.get(path(taskId, "status"), String.class))) {
                        terminated = true;
                        break;
                    }
                    allRows.add(row);
                    check(row, IndicatorImportService.header(sheet), fields, area, instance);
                    // Checking fills progress up to 90; e.g. 5 of 20 rows gives 5 * 90 / 20 = 22.
                    // The Math.max keeps a total of 0 from dividing by zero.
                    cache.put(path(taskId, "processing"), processing(++checked * 90 / Math.max(1,
                            Integer.parseInt((String) result.get("totalBillCount"))), String.valueOf(checked),
                            (String) result.get("totalBillCount")));
                }
            }
            int passed = checked - errors.size();
            // Non-serial mode always writes the accepted rows. Serial mode writes them only if no
            // row failed and no stop came; e.g. with 10 rows and 1 failure it writes none and
            // reports 0 successes, where non-serial writes 9.
            boolean write = !"serial".equals(params.get("serialModel")) || errors.isEmpty() && !terminated;
            if (write) {
                accepted.forEach((instance, rows) -> save(instance, rows));
            }
            result.put("finishedBillCount", String.valueOf(checked));
            result.put("finishedValidateBillCount", String.valueOf(checked));
            result.put("successedValidateBillCount", String.valueOf(passed));
            result.put("successedBillCount", String.valueOf(write ? passed : 0));
            result.put("userHasTerminator", terminated);
            Map<String, String> urls = new HashMap<>(4);
            // Both reports cover only the rows checked before any stop.
            urls.put("errorFileForAllData", report(workbook, allRows, false));
            urls.put("errorFileForErrorData", report(workbook, allRows, true));
            cache.put(path(taskId, "urls"), urls);
        }

        /**
         * Columns are found by field number in the header, so their order in the sheet does not
         * matter, and a missing column reads as empty.
         */
        private void check(Row row, List<String> header, List<String[]> fields, Map<String, Object> area,
                DynamicObject instance) {
            List<String> messages = new ArrayList<>(4);
            Map<String, Object> values = new HashMap<>(16);
            for (String[] field : fields) {
                int col = header.indexOf(field[0]);
                String text = col < 0 || row.getCell(col) == null ? "" : row.getCell(col).toString().trim();
                if (text.isEmpty()) {
                    if ("1".equals(field[2])) {
                        messages.add(ResManager.loadKDString("“{0}”必填。", "TaskService_0", "opmc-epa-business", field[1]));
                    }
                    continue;
                }
                if (NUMBER_FIELDS.contains(field[0])) {
                    try {
                        values.put(field[0], new BigDecimal(text));
                    } catch (NumberFormatException e) {
                        messages.add(ResManager.loadKDString("“{0}”应为数字。", "TaskService_1", "opmc-epa-business", field[1]));
                    }
                } else {
                    values.put(field[0], text);
                }
            }
            // Attachment areas key a row by keyactname and other areas by indctrname; the name
            // must be new both to the instance's saved entries and to the rows already accepted in
            // this run.
            String nameField = AssessRuleConstants.ATTACH_AREA_PK.equals(areaRegId(area)) ? "keyactname" : "indctrname";
            Object name = values.get(nameField);
            // The list is created before the name check so that later rows of the same instance
            // see this one; rows that failed for other reasons are not in it, so they do not block
            // a later row with the same name.
            List<Map<String, Object>> rows = instance == null ? null : accepted.computeIfAbsent(instance, key -> new ArrayList<>(8));
            if (instance == null) {
                messages.add(ResManager.loadKDString("评估对象的该区域不存在。", "TaskService_2", "opmc-epa-business", new Object[0]));
            } else if (name != null && (instance.getDynamicObjectCollection("entryentity").stream()
                    .anyMatch(entry -> name.equals(entry.getString(nameField)))
                    || rows.stream().anyMatch(other -> name.equals(other.get(nameField))))) {
                messages.add(ResManager.loadKDString("区域中已有名称为“{0}”的指标。", "TaskService_3", "opmc-epa-business", name));
            }
            if (messages.isEmpty()) {
                rows.add(values);
            } else {
                // All of a row's messages are joined by spaces into one result cell.
                errors.put(row, String.join(" ", messages));
            }
        }

        /**
         * Appends one entry per row and copies each value onto the entry field of the same number,
         * then saves the instance once.
         */
        private void save(DynamicObject instance, List<Map<String, Object>> rows) {
            DynamicObjectCollection entries = instance.getDynamicObjectCollection("entryentity");
            for (Map<String, Object> values : rows) {
                DynamicObject entry = entries.addNew();
                values.forEach(entry::set);
                // seq continues after the existing entries; with 3 saved entries, the first new
                // one gets 4.
                entry.set("seq", entries.size());
            }
            services.get(instance).updateOne(instance);
        }

        /** The rows' sheets with a result column: every row, or only the failed ones. */
        private String report(Workbook source, List<Row> rows, boolean failedOnly) throws Exception {
            try (HSSFWorkbook report = new HSSFWorkbook()) {
                for (Row row : rows) {
                    if (failedOnly && !errors.containsKey(row)) {
                        continue;
                    }
                    // A report sheet is made the first time one of its rows appears, and it copies
                    // the source's two header rows without a result column.
                    Sheet sheet = report.getSheet(row.getSheet().getSheetName());
                    if (sheet == null) {
                        sheet = report.createSheet(row.getSheet().getSheetName());
                        copyRow(row.getSheet().getRow(0), sheet.createRow(0), null);
                        copyRow(row.getSheet().getRow(1), sheet.createRow(1), null);
                    }
                    // Each row goes below the sheet's last row, with its error text or the success
                    // text as the result.
                    copyRow(row, sheet.createRow(sheet.getLastRowNum() + 1), errors.getOrDefault(row,
                            ResManager.loadKDString("成功", "TaskService_4", "opmc-epa-business", new Object[0])));
                }
                String fileName = ResManager.loadKDString(failedOnly ? "引入失败数据" : "引入结果", failedOnly ? "TaskService_5"
                        : "TaskService_6", "opmc-epa-business", new Object[0]) + ".xls";
                return ImportFileUtil.saveFile(fileName, IndicatorImportService.toBytes(report));
            }
        }

        private static void copyRow(Row from, Row to, String result) {
            // getLastCellNum is -1 for a row with no cells, hence the floor of 0; the result goes
            // just after the last copied cell, e.g. in column 5 for a row with cells 0 to 4.
            int last = from == null ? 0 : Math.max(from.getLastCellNum(), 0);
            for (int i = 0; i < last; i++) {
                to.createCell(i).setCellValue(from.getCell(i) == null ? "" : from.getCell(i).toString());
            }
            if (result != null) {
                to.createCell(last).setCellValue(result);
            }
        }

        private static Long areaRegId(Map<String, Object> area) {
            // The id is read through its text, so a missing areaRegId gives "null" and a
            // NumberFormatException.
            return Long.valueOf(String.valueOf(area.get("areaRegId")));
        }

        private static HRBaseServiceHelper instanceService(Map<String, Object> area) {
            // Opens the assigned evaluation-object area page that the area's registration names,
            // which holds the instance that rows are written into.
            return new HRBaseServiceHelper(AreaRegEnum.get(areaRegId(area)).getEvalObjAreaPageIdOfAssign());
        }

    }
}
