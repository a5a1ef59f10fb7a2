/*
 * Stand-in, written from this project's calls, for the host platform's class of this name.
 */
package kd.bos.exception;

public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(new ErrorCode("bos.bizException", message));
    }
}
