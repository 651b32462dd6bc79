/*
 * Stand-in for the platform's error code: a code and the message pattern its arguments fill.
 */
package kd.bos.exception;

public class ErrorCode {

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    String format(Object... args) {
        return String.format(message, args);
    }
}
