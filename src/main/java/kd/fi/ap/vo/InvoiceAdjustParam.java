/*
 * Carries the options of an invoice adjustment. The mode is fixed at construction. Invoices, the
 * operation key and the flag are optional and set afterwards; fields left unset stay null or
 * false.
 */
package kd.fi.ap.vo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.enums.InvoiceAdjustEnum;

/**
 * 应付按发票调差参数：未指定发票时按应付单发票分录查找
 */
public class InvoiceAdjustParam {
    private final InvoiceAdjustEnum mode;
    /**
     * Stays null unless setInvoices is called.
     */
    private DynamicObject[] invoices;
    private String operateKey;
    private boolean ignoreSysParam;

    public InvoiceAdjustParam(InvoiceAdjustEnum mode) {
        this.mode = mode;
    }

    public InvoiceAdjustEnum getMode() {
        return mode;
    }

    public DynamicObject[] getInvoices() {
        return invoices;
    }

    public void setInvoices(DynamicObject[] invoices) {
        this.invoices = invoices;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public boolean isIgnoreSysParam() {
        return ignoreSysParam;
    }

    public void setIgnoreSysParam(boolean ignoreSysParam) {
        this.ignoreSysParam = ignoreSysParam;
    }
}
