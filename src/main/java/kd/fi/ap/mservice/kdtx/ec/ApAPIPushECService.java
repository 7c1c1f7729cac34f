/*
 * Distributed-transaction service that pushes purchase-in lines to AP: it builds one payable bill
 * (ap_finapbill) whose id is the given id, so a repeated call writes the same bill again. Each
 * pushed source entry gives one detail row linked to it (e_srcbillid, e_srcentryid) with the given
 * target field values; each given invoice row becomes an inventry row. The header takes org,
 * currency and supplier from the first source bill and sums the rows' amounts.
 */
package kd.fi.ap.mservice.kdtx.ec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 采购入库单下推应付：按源单分录生成财务应付单明细及发票分录
 */
public class ApAPIPushECService {
    private static final Log logger = LogFactory.getLog(ApAPIPushECService.class);

    /**
     * Each pushParams item carries sourBillId, sourBillEntryId and tarFieldValueMap. Each
     * tarInvEntrys item is a field-to-value map for one invoice row. The id must be a numeric
     * string, since it is parsed as a Long.
     */
    public void purInvoicePushApEntry(String srcEntity, String srcEntryKey, List<Map<String, Object>> pushParams,
            List<Map<String, Object>> tarInvEntrys, String id) {
        List<Object> srcBillIds = new ArrayList<>(pushParams.size());
        pushParams.forEach(param -> srcBillIds.add(param.get("sourBillId")));
        Map<Object, DynamicObject> srcBills = new HashMap<>(srcBillIds.size());
        // All source bills are loaded in one call and indexed by primary key, so each param's
        // lookup is a single map get.
        for (DynamicObject srcBill : BusinessDataServiceHelper.load(srcBillIds.toArray(), srcEntity, "id")) {
            srcBills.put(srcBill.getPkValue(), srcBill);
        }
        DynamicObject apBill = BusinessDataServiceHelper.newDynamicObject("ap_finapbill");
        apBill.set("id", Long.valueOf(id));
        apBill.set("billstatus", "A");
        apBill.set("sourcebilltype", srcEntity);
        DynamicObjectCollection details = apBill.getDynamicObjectCollection("detailentry");
        BigDecimal priceTaxTotal = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        for (Map<String, Object> param : pushParams) {
            // The raw sourBillId object is matched against primary keys by equals, so its type
            // must match the key's type.
            DynamicObject srcBill = srcBills.get(param.get("sourBillId"));
            DynamicObject srcRow = srcBill == null ? null : findRow(srcBill.getDynamicObjectCollection(srcEntryKey), param.get("sourBillEntryId"));
            // A missing source bill or entry aborts the push before anything is saved.
            if (srcRow == null) {
                throw new KDBizException(ResManager.loadKDString("源单%1$s分录%2$s不存在，不能下推应付。", "ApAPIPushECService_0",
                        "fi-ap-opplugin", param.get("sourBillId"), param.get("sourBillEntryId")));
            }
            // The empty-collection check makes this run only before the first detail row is added.
            // sourcebillid and a fixed supplier counterparty type are also set here.
            if (details.isEmpty()) {
                apBill.set("sourcebillid", srcBill.getPkValue());
                apBill.set("org", srcBill.get("org"));
                apBill.set("currency", srcBill.get("currency"));
                apBill.set("asstacttype", "bd_supplier");
                apBill.set("asstact", srcBill.get("supplier"));
            }
            DynamicObject detail = details.addNew();
            detail.set("e_srcbillid", srcBill.getPkValue());
            detail.set("e_srcentryid", srcRow.getPkValue());
            ((Map<?, ?>) param.get("tarFieldValueMap")).forEach((field, value) -> detail.set((String) field, value));
            // Header totals come from what the target map wrote into each row; for example, rows
            // with e_amount 100 and 50 give an amount of 150.
            priceTaxTotal = priceTaxTotal.add(detail.getBigDecimal("e_pricetaxtotal"));
            amount = amount.add(detail.getBigDecimal("e_amount"));
        }
        apBill.set("pricetaxtotal", priceTaxTotal);
        apBill.set("amount", amount);
        DynamicObjectCollection invRows = apBill.getDynamicObjectCollection("inventry");
        for (Map<String, Object> invEntry : tarInvEntrys) {
            DynamicObject invRow = invRows.addNew();
            // Each map entry is set by its field name exactly as given.
            invEntry.forEach(invRow::set);
        }
        // A single save call writes the header, detail rows and invoice rows together.
        SaveServiceHelper.save(new DynamicObject[] {apBill});
        logger.info("ApAPIPushECService pushed " + details.size() + " rows of " + srcEntity + " to ap_finapbill " + id);
    }

    private static DynamicObject findRow(DynamicObjectCollection rows, Object rowId) {
        for (DynamicObject row : rows) {
            // Row ids are compared with equals, so rowId must have the primary key's type to
            // match.
            if (row.getPkValue().equals(rowId)) {
                return row;
            }
        }
        return null;
    }
}
