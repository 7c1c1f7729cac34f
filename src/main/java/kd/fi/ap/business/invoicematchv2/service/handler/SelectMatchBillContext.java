/*
 * Carries the settings SelectMatchBillHandlerProxy reads to compute unmatched amounts: which bill
 * entity and entry to query, which match-record entry holds other records' usage, which record to
 * leave out, and whether zero rows are kept.
 */
package kd.fi.ap.business.invoicematchv2.service.handler;

/**
 * 选单匹配处理的上下文
 */
public class SelectMatchBillContext {
    /** 对方单据实体标识 */
    private String entityName;
    /** 匹配记录上存放对方单据行的分录，如 matchobjectentry_a */
    private String matchEntryKey;
    private String matchRelationNumber;
    /** 对方单据参与匹配的分录标识 */
    private String matchBillEntryName;
    /** 当前匹配记录 id，其占用不计入已匹配 */
    private long matchRecordId;
    /** 是否返回未匹配为 0 的行 */
    private boolean needZeroData;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * The proxy takes the text after the last underscore as a suffix, so matchobjectentry_a leads
     * to fields such as billentryid_a.
     */
    public String getMatchEntryKey() {
        return matchEntryKey;
    }

    public void setMatchEntryKey(String matchEntryKey) {
        this.matchEntryKey = matchEntryKey;
    }

    public String getMatchRelationNumber() {
        return matchRelationNumber;
    }

    public void setMatchRelationNumber(String matchRelationNumber) {
        this.matchRelationNumber = matchRelationNumber;
    }

    public String getMatchBillEntryName() {
        return matchBillEntryName;
    }

    public void setMatchBillEntryName(String matchBillEntryName) {
        this.matchBillEntryName = matchBillEntryName;
    }

    /**
     * Left unset it stays 0, and the proxy then leaves out only a record with id 0.
     */
    public long getMatchRecordId() {
        return matchRecordId;
    }

    public void setMatchRecordId(long matchRecordId) {
        this.matchRecordId = matchRecordId;
    }

    public boolean isNeedZeroData() {
        return needZeroData;
    }

    public void setNeedZeroData(boolean needZeroData) {
        this.needZeroData = needZeroData;
    }
}
