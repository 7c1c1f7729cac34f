package kd.fi.ap.piaozone;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 换票申请
 */
public class ReplaceInvoiceHelper {
    /** 换票申请：表头 org、billstatus，分录 entry 的 e_billentity（ap_invoice 或 ap_finapbill）与 e_billid */
    public static final String ENTITY = "ap_replaceinvoice";

    /** 在途（未审核）换票申请：单据 id -> 换票申请 id 集合 */
    public static Map<Long, Set<Long>> returnOnTheWayBillIds(String entityKey, Collection<Long> orgIds, List<Long> billIds) {
        QFilter filter = new QFilter("org", "in", orgIds);
        filter.and("billstatus", "!=", "C");
        filter.and("entry.e_billentity", "=", entityKey);
        filter.and("entry.e_billid", "in", billIds);
        Map<Long, Set<Long>> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,entry.e_billid", filter.toArray())) {
            result.computeIfAbsent(row.getLong("entry.e_billid"), k -> new HashSet<>()).add(row.getLong("id"));
        }
        return result;
    }
}
