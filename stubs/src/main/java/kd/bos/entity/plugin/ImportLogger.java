/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** The messages of an import by row, and the rows that failed. */
public class ImportLogger {
    private Map<Integer, List<ImportLog>> logCache = new HashMap<>();
    private final Set<Integer> failedRows = new TreeSet<>();
    private int lastRow;

    public ImportLogger log(int row, String message) {
        logCache.computeIfAbsent(row, k -> new ArrayList<>()).add(new ImportLog(message));
        lastRow = row;
        return this;
    }

    /** Marks the row last logged as failed. */
    public ImportLogger fail() {
        failedRows.add(lastRow);
        return this;
    }

    public Set<Integer> getFailedRows() {
        return failedRows;
    }

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }

    public static class ImportLog {
        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
