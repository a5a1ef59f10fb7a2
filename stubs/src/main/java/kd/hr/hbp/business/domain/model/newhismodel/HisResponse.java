/*
 * Stand-in, written from this project's calls, for the HR base platform's class of this name.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

/** The answer of a history-version change: a status code ("200" on success) and its data. */
public class HisResponse<T> {

    private final String code;

    private final T data;

    public HisResponse(String code, T data) {
        this.code = code;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
