/*
 * Holds one finding of the journal check: an error type string, the bill's display name, number
 * and id, the journal id, and optional date and amount pairs. The identifying fields are fixed at
 * construction; the pairs are filled afterwards only for date or amount mismatches.
 */
package kd.fi.arapcommon.journal;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 流水检查的一条问题：错误类型、单据与流水
 */
public class JournalCheckResult {
    private final String errorType;
    private final String billType;
    private final String billNo;
    private final Long billId;
    /**
     * Null for NoJournal results, where no journal exists.
     */
    private final Long journalId;
    /**
     * These stay null unless setDates is called, which CheckJournalService does only for
     * DateInconsistency.
     */
    private Date billDate;
    private Date journalBizDate;
    /**
     * These stay null unless setAmts is called, which CheckJournalService does only for
     * AmtInconsistency.
     */
    private BigDecimal billAmt;
    private BigDecimal journalAmt;

    public JournalCheckResult(String errorType, String billType, String billNo, Long billId, Long journalId) {
        this.errorType = errorType;
        this.billType = billType;
        this.billNo = billNo;
        this.billId = billId;
        this.journalId = journalId;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getBillType() {
        return billType;
    }

    public String getBillNo() {
        return billNo;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getJournalId() {
        return journalId;
    }

    public Date getBillDate() {
        return billDate;
    }

    public Date getJournalBizDate() {
        return journalBizDate;
    }

    public BigDecimal getBillAmt() {
        return billAmt;
    }

    public BigDecimal getJournalAmt() {
        return journalAmt;
    }

    public void setDates(Date billDate, Date journalBizDate) {
        this.billDate = billDate;
        this.journalBizDate = journalBizDate;
    }

    public void setAmts(BigDecimal billAmt, BigDecimal journalAmt) {
        this.billAmt = billAmt;
        this.journalAmt = journalAmt;
    }
}
