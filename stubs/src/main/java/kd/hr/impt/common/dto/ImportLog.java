/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its import framework).
 */
package kd.hr.impt.common.dto;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The log of an import run: the messages of each failed bill, by sheet name and start row. A bill
 * with a message in it is not imported.
 */
public class ImportLog {

    private final Map<String, Map<Integer, ImportRowErrorLog>> rowErrors = new LinkedHashMap<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        rowErrors.computeIfAbsent(sheetName, key -> new TreeMap<>())
                .computeIfAbsent(startIndex, key -> new ImportRowErrorLog(startIndex, endIndex))
                .getMessages().add(message);
    }

    public Map<String, Map<Integer, ImportRowErrorLog>> getRowErrors() {
        return rowErrors;
    }

    public boolean hasRowError(ImportBillData billData) {
        Map<Integer, ImportRowErrorLog> sheetErrors = rowErrors.get(billData.getSheetName());
        return sheetErrors != null && sheetErrors.containsKey(billData.getStartIndex());
    }
}
