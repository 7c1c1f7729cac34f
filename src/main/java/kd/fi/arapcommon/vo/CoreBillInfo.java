/*
 * Plain mutable holder for the amount totals of a core bill, together with its organization, bill
 * number, supplier and currency. Each field has a getter and a setter that store and return the
 * value unchanged, with no checks or rounding.
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

/**
 * 核心单据（采购合同）的金额汇总信息
 */
public class CoreBillInfo {
    /**
     * The ids are boxed Longs, so they stay null until set, and unboxing an unset id throws
     * NullPointerException.
     */
    private Long orgId;
    private String conmBillNo;
    private Long supplierId;
    private Long currencyId;
    /**
     * Both amounts start at BigDecimal.ZERO rather than null, so a total read before any setter is
     * zero, though a setter can still store null.
     */
    private BigDecimal conmBillAmt = BigDecimal.ZERO;
    private boolean allowOverPay;
    /**
     * Stays 0 until set; nothing in this class rounds with it.
     */
    private int amtPrecision;
    private BigDecimal conmSumAmt = BigDecimal.ZERO;
    private boolean diffCurrency;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getConmBillNo() {
        return conmBillNo;
    }

    public void setConmBillNo(String conmBillNo) {
        this.conmBillNo = conmBillNo;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getConmBillAmt() {
        return conmBillAmt;
    }

    public void setConmBillAmt(BigDecimal conmBillAmt) {
        this.conmBillAmt = conmBillAmt;
    }

    public boolean isAllowOverPay() {
        return allowOverPay;
    }

    public void setAllowOverPay(boolean allowOverPay) {
        this.allowOverPay = allowOverPay;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(int amtPrecision) {
        this.amtPrecision = amtPrecision;
    }

    public BigDecimal getConmSumAmt() {
        return conmSumAmt;
    }

    public void setConmSumAmt(BigDecimal conmSumAmt) {
        this.conmSumAmt = conmSumAmt;
    }

    public boolean isDiffCurrency() {
        return diffCurrency;
    }

    public void setDiffCurrency(boolean diffCurrency) {
        this.diffCurrency = diffCurrency;
    }
}
