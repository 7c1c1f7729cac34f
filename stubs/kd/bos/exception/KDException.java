// Stand-in for the business platform (not the platform's code).
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getCode() + ": " + cause.getMessage(), cause);
    }
}
