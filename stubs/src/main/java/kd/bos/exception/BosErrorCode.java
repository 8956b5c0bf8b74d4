// Stands in for the platform's list of error codes: the one the MQ module raises.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode mqException = new ErrorCode("bos.mqException");
}
