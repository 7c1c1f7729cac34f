/*
 * Immutable pair of a field key on a bill and the matching field key on a settlement record, built
 * by SettleExtDataLoader.
 */
package kd.fi.arapcommon.service.ext;

/**
 * 核销记录扩展字段：单据上的字段标识与核销记录上的字段标识
 */
public class SettleRecordExtDataListKeyVO {
    private final String billKey;
    private final String recordKey;

    public SettleRecordExtDataListKeyVO(String billKey, String recordKey) {
        this.billKey = billKey;
        this.recordKey = recordKey;
    }

    public String getBillKey() {
        return billKey;
    }

    public String getRecordKey() {
        return recordKey;
    }
}
