/*
 * Finds replacement-invoice records still in progress for given source bills. These are records of
 * the given entity type, bill ids and orgs whose status is not C, grouped by source bill id.
 */
package kd.fi.ap.piaozone;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 换票记录（ap_replaceinvoice）：按来源单据查询未审核的换票记录
 */
public class ReplaceInvoiceHelper {
    public static final String ENTITY = "ap_replaceinvoice";

    /** 来源单据 id → 其未审核换票记录 id；无在途记录的单据不在结果中 */
    public static Map<Long, Set<Long>> returnOnTheWayBillIds(String entityKey, Collection<Long> orgIds, Collection<Long> billIds) {
        Map<Long, Set<Long>> result = new HashMap<>(8);
        // An empty bill id collection returns an empty map without querying.
        if (billIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("sourcebilltype", "=", entityKey);
        filter.and("sourcebillid", "in", billIds);
        filter.and("org", "in", orgIds);
        filter.and("billstatus", "!=", "C");
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id,sourcebillid", filter.toArray())) {
            // A bill with several open records collects all their ids.
            result.computeIfAbsent(row.getLong("sourcebillid"), k -> new HashSet<>(2)).add(row.getLong("id"));
        }
        return result;
    }
}
