// Stand-in for the business platform (not the platform's code): one message of an operation.
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private Object pkValue;
    private String title;
    private String message;
    private String errorLevel;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, String title, String message, String errorLevel) {
        this.pkValue = pkValue;
        this.title = title;
        this.message = message;
        this.errorLevel = errorLevel;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    /** The bill number the message is about, where the bill has one. */
    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    @Override
    public String toString() {
        Object bill = title == null || title.isEmpty() ? pkValue : title;
        return bill == null ? message : "[" + bill + "] " + message;
    }
}
