/*
 * Checked exception with a message and optional cause; AESUtils reports a missing key or text, bad
 * Base64 and cipher failures with it.
 */
package cn.nortavan.app.newarpoa.exception;

/**
 * 应用内部异常
 */
public class AppException extends Exception {

    public AppException(String message) {
        super(message);
    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }
}
