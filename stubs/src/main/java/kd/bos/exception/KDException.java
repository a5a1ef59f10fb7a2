/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 ? errorCode.getMessage() : MessageFormat.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
