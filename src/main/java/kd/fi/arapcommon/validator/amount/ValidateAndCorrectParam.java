/*
 * Holds one amount rule, built by chaining: New() and then setters that each return the same
 * instance. The rule names a source field, target fields, a strategy, a message and a correction
 * flag; the object only stores these values and applies none of them.
 */
package kd.fi.arapcommon.validator.amount;

/**
 * 金额校验规则：源字段、目标字段（求和）、校验策略、提示信息及可修正标识
 */
public class ValidateAndCorrectParam {
    private String srcKey;
    /**
     * Starts empty rather than null, and setTarKeys turns a null argument back into an empty
     * array, so getTarKeys never returns null.
     */
    private String[] tarKeys = new String[0];
    /**
     * A rule that never calls setValidateStrategy compares with AmountValidator.EQUAL;
     * setValidateStrategy stores whatever it is given, null included.
     */
    private ValidateStrategy validateStrategy = AmountValidator.EQUAL.instance();
    private String validateInfo;
    private boolean correctFlag;

    /** 新建规则，默认策略为相等校验 */
    public static ValidateAndCorrectParam New() {
        return new ValidateAndCorrectParam();
    }

    public String getSrcKey() {
        return srcKey;
    }

    public ValidateAndCorrectParam setSrcKey(String srcKey) {
        this.srcKey = srcKey;
        return this;
    }

    public String[] getTarKeys() {
        return tarKeys;
    }

    public ValidateAndCorrectParam setTarKeys(String[] tarKeys) {
        this.tarKeys = tarKeys == null ? new String[0] : tarKeys;
        return this;
    }

    public ValidateStrategy getValidateStrategy() {
        return validateStrategy;
    }

    public ValidateAndCorrectParam setValidateStrategy(ValidateStrategy validateStrategy) {
        this.validateStrategy = validateStrategy;
        return this;
    }

    public String getValidateInfo() {
        return validateInfo;
    }

    public ValidateAndCorrectParam setValidateInfo(String validateInfo) {
        this.validateInfo = validateInfo;
        return this;
    }

    public boolean isCorrectFlag() {
        return correctFlag;
    }

    public ValidateAndCorrectParam setCorrectFlag(boolean correctFlag) {
        this.correctFlag = correctFlag;
        return this;
    }
}
