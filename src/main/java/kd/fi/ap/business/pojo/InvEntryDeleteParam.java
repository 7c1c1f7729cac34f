/*
 * Parameter object for deleting invoice rows: a flag for whether a bill close triggered it, and a
 * map from bill id to the invoice ids to release. Its setters return this so calls can be chained.
 */
package kd.fi.ap.business.pojo;

import java.util.Map;
import java.util.Set;

/**
 * 删除发票行参数：单据id与要释放的发票id
 */
public class InvEntryDeleteParam {
    // 是否由单据关闭触发
    private boolean billClose;
    // 单据id -> 发票id
    private Map<Long, Set<Long>> bill4InvoiceMap;

    public boolean isBillClose() {
        return billClose;
    }

    public InvEntryDeleteParam setBillClose(boolean billClose) {
        this.billClose = billClose;
        return this;
    }

    public Map<Long, Set<Long>> getBill4InvoiceMap() {
        return bill4InvoiceMap;
    }

    public InvEntryDeleteParam setBill4InvoiceMap(Map<Long, Set<Long>> bill4InvoiceMap) {
        this.bill4InvoiceMap = bill4InvoiceMap;
        return this;
    }
}
