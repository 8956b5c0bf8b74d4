// Stands in for the platform's runtime exception: its message starts with the error code.
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode, String message) {
        this(null, errorCode, message);
    }

    public KDException(Throwable cause, ErrorCode errorCode, String message) {
        super(errorCode.getCode() + ": " + message, cause);
    }
}
