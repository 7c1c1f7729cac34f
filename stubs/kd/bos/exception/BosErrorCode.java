// Stand-in for the business platform (not the platform's code).
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("systemError", "%s");
}
