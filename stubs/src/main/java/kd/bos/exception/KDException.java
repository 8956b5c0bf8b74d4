// Stands in for the platform's runtime exception, which carries an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, String message) {
        this(null, errorCode, message);
    }

    public KDException(Throwable cause, ErrorCode errorCode, String message) {
        super(errorCode.getCode() + ": " + message, cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
