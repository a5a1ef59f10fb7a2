/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name
 * (part of the plain stand-in of its import framework).
 */
package kd.hr.impt.core.validate.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.impt.common.dto.ImportLog;

public class DataValidateServiceHelper {

    /** Writes the row log of a failed check, by its error code, for the bill's sheet rows. */
    public static void writeRowErrorLog(int errorCode, ImportLog importLog, String sheetName, int startIndex,
            int endIndex, int rowIndex) {
        importLog.writeRowLog(sheetName, startIndex, endIndex, ResManager.loadKDString(
                "第{0}行数据校验不通过，错误码：{1}。", "DataValidateServiceHelper_0", "hr-impt-core",
                new Object[]{String.valueOf(rowIndex), errorCode}));
    }
}
