package kd.fi.ap.business.invoice.delinv;

import kd.fi.ap.business.pojo.InvEntryDeleteParam;

/**
 * 付款申请单发票行删除服务
 */
public interface IInvoiceEntryDeleteService {
    /** 删除单据上指向给定发票的发票行，并释放发票占用的金额 */
    void deleteInvoiceRow(InvEntryDeleteParam param);
}
