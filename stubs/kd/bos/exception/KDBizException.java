/*
 * Stand-in for the platform's business exception, shown to the user as its message.
 */
package kd.bos.exception;

public class KDBizException extends KDException {

    public KDBizException(String message) {
        super((Throwable) null, BosErrorCode.bOS, message);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
