/*
 * Stand-in for the platform's unchecked exception: its message is the error code's pattern filled
 * with the arguments.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.format(args), cause);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        this((Throwable) null, errorCode, args);
    }
}
