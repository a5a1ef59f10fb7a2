/*
 * Outcome of an indicator import step: whether it succeeded, its message and its data (a file
 * url, a task id or the checked template).
 */
package kd.opmc.epa.business.domain.indicator.imp.entity;

public class Result {

    private final boolean success;
    private final String msg;
    private final Object data;

    private Result(boolean success, String msg, Object data) {
        this.success = success;
        this.msg = msg;
        this.data = data;
    }

    public static Result success(Object data) {
        return new Result(true, null, data);
    }

    public static Result fail(String msg) {
        return new Result(false, msg, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
