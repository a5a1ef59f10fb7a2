/*
 * Stand-in, written from this project's calls, for the neighbouring application's class of this name.
 * Result of a batch operation: code 1 when it ran (erroMsgMap: per id, per member, the error),
 * any other code with a summary message (sumResult).
 */
package kd.opmc.pbs.common.utils;

import java.util.Map;

public class CommonResultBo {

    private int code;

    private String sumResult;

    private Map<Long, Map<Long, String>> erroMsgMap;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getSumResult() {
        return sumResult;
    }

    public void setSumResult(String sumResult) {
        this.sumResult = sumResult;
    }

    public Map<Long, Map<Long, String>> getErroMsgMap() {
        return erroMsgMap;
    }

    public void setErroMsgMap(Map<Long, Map<Long, String>> erroMsgMap) {
        this.erroMsgMap = erroMsgMap;
    }
}
