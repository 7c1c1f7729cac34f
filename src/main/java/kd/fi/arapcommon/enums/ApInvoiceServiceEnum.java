/*
 * Names invoice services by fully qualified implementation class name. getValue yields a key that
 * ArApServiceAPIFactory.getService can instantiate by reflection.
 */
package kd.fi.arapcommon.enums;

/**
 * 应付发票服务：值为实现类
 */
public enum ApInvoiceServiceEnum {
    APPLYDELETEINVROW("kd.fi.ap.business.invoice.delinv.InvoiceEntryDeleteService"),
    ASSGININVOICE("kd.fi.ap.business.invoice.InvoiceAssignService"),
    INVOCIEADJUST("kd.fi.ap.business.invoice.InvoiceAdjustDiffService");

    private final String value;

    ApInvoiceServiceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
